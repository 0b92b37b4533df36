/*
 * Key that negates priority, so an ascending comparison puts higher-priority transitions first.
 */
package com.dralelia.mbse.core

private object Sysml2WriterMachineTextNegPriority : Function1<Sysml2Writer.Transition, Comparable<*>?> {
  override fun invoke(it: Sysml2Writer.Transition): Comparable<*>? {
    return -it.priority
  }
}
