package com.dralelia.mbse.core

/** Una violación observada al evaluar una regla. `elementId` es el id del elemento ofensor, si lo hay. */
data class Violation(
    val rule: String,
    val severity: Severity,
    val where: String,
    val message: String,
    val hint: String? = null,
    val elementId: String? = null,  // id del elemento ofensor
)
