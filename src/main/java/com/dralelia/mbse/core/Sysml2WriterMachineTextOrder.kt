/*
 * Key exposing a transition's order unchanged for comparison.
 */
package com.dralelia.mbse.core

private object Sysml2WriterMachineTextOrder : Function1<Sysml2Writer.Transition, Comparable<*>?> {
  override fun invoke(it: Sysml2Writer.Transition): Comparable<*>? {
    return it.order
  }
}
