package com.dralelia.mbse.core

/** A component realises a satisfying function, answers a requirement, or has its own logic. */
internal val TraceComponentSatisfactionRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    val fnSatisfied = m.functional!!.satisfies.map { it.by }.toSet()
    m.logical!!.components
        .filter { c ->
            c.satisfies.isEmpty() &&
            c.functions.none { it.refines in fnSatisfied || it.name in fnSatisfied } &&
            !c.ownLogic
        }
        .forEach { r.report("components::${it.name}", "satisfies no requirement") }
}
