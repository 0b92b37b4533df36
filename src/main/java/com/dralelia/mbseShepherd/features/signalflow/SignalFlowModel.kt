/*
 * Provides helpers for showing parts and matching signals: a part label that falls back to its
 * type name, and a test that a signal is, or inherits from, another.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/** What a part actually is, for display: its name, or the type it instantiates. */
fun Property.label(): String = name?.takeIf { it.isNotBlank() } ?: ":${type?.name ?: "?"}"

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
