/*
 * Holds one plan operation; toMap returns its four fields in the fixed key order op, kind, path,
 * detail.
 */
package com.dralelia.mbseShepherd.mbse.engine

import java.util.LinkedHashMap

/** One model operation in the plan. */
data class PlanOp(val op: String, val kind: String, val path: String, val detail: String = "") {
    fun toMap(): LinkedHashMap<String, String> = linkedMapOf("op" to op, "kind" to kind, "path" to path, "detail" to detail)
}
