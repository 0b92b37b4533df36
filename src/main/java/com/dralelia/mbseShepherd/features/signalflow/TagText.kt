/*
 * Formats a tag with a leading space, e.g. "x" becomes " «x»".
 */
package com.dralelia.mbseShepherd.features.signalflow

private object TagText : (String) -> CharSequence {
  override fun invoke(it: String): CharSequence = " «$it»"
}
