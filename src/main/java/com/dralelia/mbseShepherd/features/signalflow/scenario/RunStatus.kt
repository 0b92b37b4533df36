/*
 * Lifecycle of a step or phase. The done flag marks the three finished states, which the phase
 * strip counts as progress.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/** Lifecycle of a step or phase during replay / validation. */
enum class RunStatus {
    PENDING, RUNNING, PASS, FAIL, SKIPPED;

    val done: Boolean get() = this == PASS || this == FAIL || this == SKIPPED
}
