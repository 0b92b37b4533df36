package com.dralelia.mbse.core

/**
 * The system of interest's lifecycle: its mission, phase decisions, participants, signals,
 * exchanges and use-cases.
 */
data class LifecycleModel(
    val soi: String,
    /** The mission under that lifecycle. Optional. */
    val mission: Mission? = null,
    /** How the phase logic's decision points were decided. */
    val phases: List<PhaseDecision> = emptyList(),
    val participants: List<Participant> = emptyList(),
    val signals: List<SignalDef> = emptyList(),
    val exchanges: List<Exchange> = emptyList(),
    /** Who does what with the system. Optional. */
    val useCases: List<UseCase> = emptyList(),
) {
    /**
     * The scenario named by [path]: either `"useCase::title"`, a bare scenario title, or the
     * scenario's name. The first match in use-case order wins; null when absent.
     */
    fun scenario(path: String): Pair<UseCase, Scenario>? =
        useCases.flatMap { uc -> uc.scenarios.map { uc to it } }
            .firstOrNull { (uc, s) -> "${uc.name}::${s.title}" == path || s.title == path || s.name == path }
}
