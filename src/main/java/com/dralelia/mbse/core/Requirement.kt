package com.dralelia.mbse.core

/** A requirement.
 *  [conditions] holds environmental/condition names the requirement mentions.
 *  [stakeholder] marks a stakeholder requirement. */
data class Requirement(
    val id: String,
    val text: String,
    val kind: ReqKind,
    val verification: Method,
    val source: String? = null,
    val derivedFrom: List<String> = emptyList(),
    val conditions: List<String> = emptyList(),  // environmental/condition names in the text
    val stakeholder: Boolean = true,  // a stakeholder requirement
)
