/*
 * Mutable result holder for one scenario check.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/**
 * A check to evaluate against the simulation: its [kind], the element [path], a [state], and
 * the last [ok] evaluation (`null` until evaluated at least once).
 */
class Check(val kind: CheckKind, val path: String, val state: String) {
    /**
     * Volatile so a result written by one thread is visible to readers.
     */
    @Volatile
    var ok: Boolean? = null
}
