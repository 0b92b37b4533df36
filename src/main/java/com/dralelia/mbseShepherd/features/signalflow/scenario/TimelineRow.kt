/*
 * Tags each timeline row as either a numbered phase or a step.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

sealed class TimelineRow {
    class Phase(val phase: PhaseRun, val number: Int) : TimelineRow()
    class Step(val step: StepRun) : TimelineRow()
}
