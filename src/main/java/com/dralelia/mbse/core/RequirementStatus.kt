package com.dralelia.mbse.core

/** How a requirement is covered in this model. */
data class RequirementStatus(
    val id: String,
    val status: ReqStatus,
    val refinedBy: List<String>,
    val satisfiedBy: List<String>,     // elements
    val verifiedBy: List<String>,      // test-cases
    val mops: List<MeasureResult>,     // measured outcomes for this requirement
    val note: String = "",
)
