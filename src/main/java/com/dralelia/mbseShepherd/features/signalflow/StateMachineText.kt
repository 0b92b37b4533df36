/*
 * Fixes a part at construction, then passes each state machine with that part's block to
 * ArchitectureDigest for rendering.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine

/** Renders a state machine in the context of the given part's block. */
internal class StateMachineText(private val part: PartInfo) : (StateMachine) -> CharSequence {
    override fun invoke(stateMachine: StateMachine): CharSequence =
        ArchitectureDigest.stateMachine(stateMachine, part.block)
}
