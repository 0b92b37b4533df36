/*
 * Scans the traced status of every requirement and reports each one still open, allocated or
 * designed, with the work needed to close it.
 */
package com.dralelia.mbse.core

/** Reports requirements still open, allocated or designed. */
internal val openStatusRule: (ModelSet, RuleScope) -> Unit = { m, r ->
    for (s in Trace.status(m)
        .filter { it.status == ReqStatus.OPEN || it.status == ReqStatus.ALLOCATED || it.status == ReqStatus.DESIGNED }) {
        r.report(
            "requirements::${s.id}",
            "status ${s.status.name.lowercase()}",
            "refine, satisfy and verify it, or waive it with the reason",
        )
    }
}
