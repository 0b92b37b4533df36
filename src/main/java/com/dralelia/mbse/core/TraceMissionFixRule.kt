package com.dralelia.mbse.core

/** Every MOP of the mission needs a requirement that fixes it. */
internal val TraceMissionFixRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    m.lifecycle!!.mission?.mops.orEmpty()
        .filter { it.requirement == null }
        .forEach { r.report("mission::${it.id}", "no requirement fixes it") }
}
