package com.dralelia.mbse.core

/** The functional layer of the SoI: its mission signals, mission state machine, functions and satisfy links. */
data class FunctionalModel(
    val soi: String,
    val signals: List<MissionSignal>,
    val mission: StateMachineSpec,
    val functions: List<FunctionSpec>,
    val satisfies: List<Satisfy>,
)
