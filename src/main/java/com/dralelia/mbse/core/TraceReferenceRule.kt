/*
 * Checks that every requirement id cited by use cases, their scenarios, functional satisfy links,
 * logical components and runs names a known requirement, reporting under a per-source location.
 * Absent layers are skipped, though requirements must be non-null.
 */
package com.dralelia.mbse.core

/** Every reference to a requirement must point to a known one. */
internal val TraceReferenceRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val known = m.requirements!!.map { it.id }.toSet()

    fun check(where: String, id: String) {
        // Each bad reference is reported separately, even when the same id repeats.
        if (id !in known) r.report(where, "points to unknown requirement '$id'")
    }

    m.lifecycle?.useCases?.forEach { uc ->
        uc.refines.forEach { check(uc.name, it) }
        uc.scenarios.forEach { s -> s.verifies.forEach { check("${uc.name}::${s.title}", it) } }
    }
    m.functional?.satisfies?.forEach { check("fn::${it.by}", it.requirement) }
    m.logical?.components?.forEach { c -> c.satisfies.forEach { check("lg::${c.name}", it) } }
    m.runs?.forEach { run -> run.verifies.forEach { check("run::${run.id}", it) } }

    // a functional run refines a lifecycle scenario: that scenario must exist
    m.lifecycle?.let { lifecycle ->
        m.runs?.filter { it.layer == Layer.FN && it.refines != null }
            ?.filter { lifecycle.scenario(it.refines!!) == null }
            ?.forEach { r.report("run::${it.id}", "refines unknown lifecycle scenario '${it.refines}'") }
    }
}
