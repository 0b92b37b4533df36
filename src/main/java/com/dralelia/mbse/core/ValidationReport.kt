package com.dralelia.mbse.core

/** Full "inside the model" report: rules + requirements + MoEs. */
data class ValidationReport(
    val verdict: ValidationVerdict,
    val profile: String,
    val scope: String,
    val counts: Map<String, Int>,
    val findings: List<Violation>,
    val waived: List<Pair<Violation, Waiver>>,
    val skipped: List<Skipped>,
    val requirements: List<RequirementStatus>,
    val measures: List<MeasureResult>,
    val rulesRun: List<String>,
)
