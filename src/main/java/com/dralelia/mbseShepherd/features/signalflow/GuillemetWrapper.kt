/*
 * Wraps a string in guillemets, e.g. "block" becomes «block».
 */
package com.dralelia.mbseShepherd.features.signalflow

private object GuillemetWrapper : (String) -> CharSequence {
  override fun invoke(s: String): CharSequence = "«$s»"
}
