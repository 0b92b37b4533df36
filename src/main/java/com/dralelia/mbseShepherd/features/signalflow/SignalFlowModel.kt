/*
 * Provides helpers for showing parts and matching signals: a part label that falls back to its
 * type name, and a test that a signal is, or inherits from, another.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/** What a part actually is, for display: its name, or the type it instantiates. */
fun Property.label(): String = name?.takeIf { it.isNotBlank() } ?: ":${type?.name ?: "?"}"

@JvmName("labelOf")
fun label(part: Property): String = part.label()

fun SignalDirection?.label(): String = StmSignalScanner.directionLabel(this)

/** Port-definition check: a signal may be received through a port of this direction. */
fun SignalDirection?.canReceive(): Boolean = SignalFlowAnalyzer.canReceive(this)

@JvmName("isOrSpecializesOf")
fun isOrSpecializes(signal: Signal, general: Signal): Boolean = signal.isOrSpecializes(general)

/** True when this signal is [general] or specializes it. Cycle-safe. */
fun Signal.isOrSpecializes(general: Signal): Boolean {
    // The seen set ends the depth-first walk on a generalization cycle, where a revisited signal
    // counts as no match; only Signal generals are followed.
    val seen = HashSet<Signal>()
    fun visit(s: Signal): Boolean {
        if (s == general) return true
        if (!seen.add(s)) return false
        return s.general.filterIsInstance<Signal>().any(::visit)
    }
    return visit(this)
}
