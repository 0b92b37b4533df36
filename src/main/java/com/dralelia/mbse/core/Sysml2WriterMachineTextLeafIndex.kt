/*
 * Key ranking a transition by where its source sits in machine.leaves; a source not listed yields
 * -1.
 */
package com.dralelia.mbse.core

private class Sysml2WriterMachineTextLeafIndex(private val machine: Sysml2Writer.Machine) : Function1<Sysml2Writer.Transition, Comparable<*>?> {
  override fun invoke(it: Sysml2Writer.Transition): Comparable<*>? {
    return machine.leaves.indexOf(it.source)
  }
}
