/*
 * Turns the simulation-evaluated measures of a mission into results by scanning scenario run
 * traces. The mission-level evaluate groups runs by layer and calls the per-measure evaluate once
 * per layer. That method picks the runs to use and dispatches on the measure kind to trace
 * scanners: stepOfEntry, firstIndex, occurrences, neverViolations and time. yesNo or numeric then
 * builds the MeasureResult, and compare checks numeric values against the target string. The
 * object holds no state, so calls may come in any order.
 */
package com.dralelia.mbse.core

import java.util.Locale
import kotlin.math.abs

/**
 * Evaluates the simulation MoPs by reading the run traces.
 */
object Evaluator {

    /**
     * Each simulation MoP yields one result per layer present in the runs. With no runs at all,
     * the groupBy map is empty and the MoP still yields a single result, carrying "no measure
     * declared" or "no run".
     */
    fun evaluate(mission: Mission, runs: List<ScenarioRun>): List<MeasureResult> =
        mission.mops.filter { it.evaluatedBy == Method.SIMULATION }.flatMap { mop ->
            val byLayer = runs.groupBy { it.layer }
            if (byLayer.isEmpty()) listOf(evaluate(mop, emptyList()))
            else byLayer.map { (layer, rs) ->
                evaluate(mop, rs).copy(layer = layer.code)   // one result per layer
            }
        }

    fun evaluate(mop: Mop, runs: List<ScenarioRun>): MeasureResult {
        val measure = mop.measure ?: return MeasureResult(mop.id, "—", mop.target, null,
            emptyList(), "no measure declared")
        // Measured on the runs that declare this MoP. With none declared, the passing runs decide.
        val declared = runs.filter { mop.id in it.measures }
        // Example: if run A declares this MoP and run B merely passes, only A is used. If no run
        // declares it, every PASS run is used.
        val used = declared.ifEmpty { runs.filter { it.verdict == Verdict.PASS } }
        if (used.isEmpty()) {
            return MeasureResult(mop.id, "—", mop.target, null, emptyList(), "no run")
        }
        return when (measure) {
            is Reached -> yesNo(mop, used) { run ->
                val idx = stepOfEntry(run, measure.state)
                // The withinSteps limit is strict: an entry at step index 3 with withinSteps = 3
                // does not count as reached.
                idx != null && (measure.withinSteps == null || idx < measure.withinSteps)
            }
            is Before -> yesNo(mop, used) { run ->
                val a = firstIndex(run, measure.first); val b = firstIndex(run, measure.then)
                // A tie counts as ordered. Entered and signal events are indexed in separate
                // lists, so both events can encode to the same position.
                a != null && b != null && a <= b
            }
            is Never -> numeric(mop, used.sumOf { neverViolations(it, measure) }.toDouble(), used)
            is Count -> numeric(mop, used.sumOf { occurrences(it, measure.event) }
                .toDouble() / used.size, used)
            is Duration -> {
                // A run missing either endpoint time is skipped. Entered endpoints never carry a
                // time, so they always lead to the "no simulated time" result. If "to" precedes
                // "from", the value is negative.
                val values = used.mapNotNull { run ->
                    val t2 = time(run, measure.to) ?: return@mapNotNull null
                    val t1 = time(run, measure.from) ?: return@mapNotNull null
                    (t2 - t1) / 1000.0
                }
                if (values.isEmpty()) MeasureResult(mop.id, "—", mop.target, null,
                    used.map { it.id }, "no simulated time in the runs (MEAS-03)")
                else numeric(mop, values.max(), used,
                    "max of ${values.size} runs, mean ${"%.2f".format(Locale.ROOT, values.average())}")
            }
        }
    }

    private fun yesNo(mop: Mop, runs: List<ScenarioRun>, ok: (ScenarioRun) -> Boolean): MeasureResult {
        val failing = runs.filterNot(ok)
        // "yes" means every used run satisfied the check.
        val value = if (failing.isEmpty()) "yes" else "no"
        // A 'yes'/'no' target is the expected outcome; any other target requires every run to pass.
        val target = mop.target.trim().lowercase()
        // Example: with target "no" and one failing run, the value is "no" and met is true. With a
        // target like ">=1", met is true only when no run fails.
        val met = if (target in setOf("yes", "no")) value == target else failing.isEmpty()
        val note = if (failing.isEmpty()) ""
        else "fails in " + failing.joinToString { it.id }
        return MeasureResult(mop.id, value, mop.target, met, runs.map { it.id }, note)
    }

    private fun numeric(mop: Mop, value: Double, runs: List<ScenarioRun>, note: String = ""): MeasureResult =
        MeasureResult(mop.id, format(value), mop.target, compare(value, mop.target), runs.map { it.id }, note)

    /**
     * Whole numbers print without decimals: 3.0 gives "3", while 3.456 gives "3.46".
     */
    private fun format(v: Double) = if (v == Math.floor(v)) v.toLong().toString() else "%.2f".format(Locale.ROOT, v)

    /** '>=2', '<30', '±5', '5' — null if unverifiable. */
    fun compare(value: Double, target: String): Boolean? {
        // "> = 2,5" normalises to ">=2.5". Two-character operators are tested before ">" and "<",
        // so ">=2" is not read as ">" followed by "=2". A number that does not parse yields null.
        val t = target.replace(" ", "").replace(",", ".")
        fun num(s: String) = s.toDoubleOrNull()
        return when {
            t.startsWith(">=") || t.startsWith("≥") -> num(t.drop(if (t.startsWith(">=")) 2 else 1))?.let { value >= it }
            t.startsWith("<=") || t.startsWith("≤") -> num(t.drop(if (t.startsWith("<=")) 2 else 1))?.let { value <= it }
            t.startsWith(">") -> num(t.drop(1))?.let { value > it }
            t.startsWith("<") -> num(t.drop(1))?.let { value < it }
            // "±5" bounds the absolute value, so -4 and 4 both meet it.
            t.startsWith("±") -> num(t.drop(1))?.let { abs(value) <= it }
            else -> num(t)?.let { value == it }
        }
    }

    /**
     * A qualified name matches its last segment: "M::Idle", "M Idle" and "M.Idle" all match
     * "Idle", but "Idle2" does not.
     */
    private fun matchesState(entered: String, state: String): Boolean =
        entered == state || entered.endsWith("::$state") || entered.endsWith(" $state") ||
            entered.endsWith(".$state")

    /** Index of the first step that enters the state, directly or through the states of a composite. */
    internal fun stepOfEntry(run: ScenarioRun, state: String): Int? =
        run.steps.indexOfFirst { s -> s.entered.any { matchesState(it, state) } ||
            s.states.values.any { states -> states.any { matchesState(it, state) } } }
            .takeIf { it >= 0 }

    /** Position of the first occurrence of the event: step index * 1000 + index within the step. */
    internal fun firstIndex(run: ScenarioRun, e: Event): Int? {
        var i = 0
        for (step in run.steps) {
            val idx = when (e) {
                is Entered -> step.entered.indexOfFirst { matchesState(it, e.state) }
                is Sent -> step.signals.indexOfFirst {
                    it.signal == e.signal && it.kind == "sent"
                }
                is Received -> step.signals.indexOfFirst {
                    it.signal == e.signal && it.kind == "received"
                }
            }
            // Example: a match at position 5 in step 2 encodes to 2005. Step order is preserved
            // only while positions within a step stay below 1000.
            if (idx >= 0) return i * 1000 + idx   // ordering by handling index in the step
            i++
        }
        return null
    }

    /**
     * Every match in every step is counted, not just the first.
     */
    private fun occurrences(run: ScenarioRun, e: Event): Int = run.steps.sumOf { step ->
        when (e) {
            is Entered -> step.entered.count { matchesState(it, e.state) }
            is Sent -> step.signals.count {
                it.signal == e.signal && it.kind == "sent"
            }
            is Received -> step.signals.count {
                it.signal == e.signal && it.kind == "received"
            }
        }
    }

    /** Counts the entries into the state that happen before the 'unless received' signal allows them. */
    private fun neverViolations(run: ScenarioRun, m: Never): Int {
        // With no unless-signal, entries are allowed from the start, and every entry is counted by
        // the second condition below.
        var allowed = m.unlessReceived == null
        var count = 0
        for (step in run.steps) {
            // The signal is checked before counting, so entries in the step where it arrives are
            // not violations. Example: entries in steps 0 and 1 with the signal in step 1 give a
            // count of 1.
            if (m.unlessReceived != null &&
                step.signals.any { it.signal == m.unlessReceived && it.kind == "received" }
            ) allowed = true
            if (!allowed || m.unlessReceived == null) {
                count += step.entered.count { matchesState(it, m.state) }
            }
        }
        return count
    }

    /** Simulated time of the FIRST occurrence of the event. */
    private fun time(run: ScenarioRun, e: Event): Long? {
        for (step in run.steps) {
            val t = when (e) {
                is Sent -> step.signals.firstOrNull { it.signal == e.signal && it.kind == "sent" }?.t
                is Received -> step.signals.firstOrNull { it.signal == e.signal && it.kind == "received" }?.t
                is Entered -> null   // entries carry no time
            }
            // Steps are scanned in order, so the earliest step with a matching signal supplies the
            // time.
            if (t != null) return t
        }
        return null
    }
}
