/*
 * Runs the validator on models built with deliberate gaps and compares every finding, rendered as
 * rule, severity, place and message and then sorted, against a full expected list; lifecycle,
 * functional, logical, trade-off and plugin rules each get their own model.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RulesTest {
    /**
     * Selects rules by the rules: prefix and a comma list; sorting makes the comparison
     * independent of the order in which the validator reports.
     */
    private fun found(m: ModelSet, ids: String) =
        Validator.validate(m, "rules:$ids").findings.map { "${it.rule} ${it.severity} ${it.where}: ${it.message}" }.sorted()

    @Test
    fun `lifecycle rules report each gap where it lies`() {
        val bad = lifecycle {
            // Go2 names Go as its general signal; the message carrying Go2 from Op to Drone gets
            // no LC-11 finding, while the Go messages with no matching flow do.
            soi("Drone"); newActor("Op"); newExternal("Tower"); newSignal("Go"); newSignal("Go2", general = "Go")
            requirement("R1", "The drone shall fly", ReqKind.CAPABILITY, Method.SIMULATION, conditions = listOf("wind"))
            // R2 is not a shall statement and derives from R9, which does not exist, giving REQ-01
            // and REQ-05.
            requirement("R2", "Fly fast", ReqKind.PERFORMANCE, Method.TEST, derivedFrom = listOf("R9"))
            // An empty end state, two objectives with no MOE, an MOE with no definition tied to
            // O3, and a MOP driving E9 for the unknown R7 feed LC-18 to LC-20.
            mission("") {
                objective("O1", "x"); objective("O2", "y")
                moe("E1", "", "%", "1", "O3", Method.SIMULATION)
                mop("P1", "d", "s", "1", drives = "E9", requirement = "R7")
            }
            // Only EXECUTE, PLAN and DEPLOY are decided, so the remaining phases are reported by
            // LC-01; DEPLOY also lacks a reason, and PLAN gets no use case.
            phases { treated(Phase.EXECUTE, Phase.PLAN); notTreated(Phase.DEPLOY, because = "") }
            // Tower sends Ping but is the actor of no use case, and no scenario uses Ping, giving
            // LC-04 and LC-12.
            context { flow("Go", "Op", "Drone"); flow("Ping", "Tower", "Drone") }
            phase(Phase.EXECUTE) {
                // Subject Other is not the SoI, and Ghost is not in the context and never appears
                // in a scenario.
                useCase("Fly", "Other", listOf("Op", "Ghost")) {
                    scenario(ScenarioKind.SD, "N") {
                        // Drone to Op and Drone to itself have no flow; Op to Bob names a
                        // non-actor; a self-message on Op and an SoI message to itself break
                        // LC-15.
                        msg("Op", "Drone", "Go2"); msg("Drone", "Op", "Go"); msg("Op", "Bob", "Go"); self("Op", "think"); msg("Drone", "Drone", "Go")
                    }
                    // A dysfunctional RD scenario with no verified requirement gives LC-16 and
                    // LC-17; Fly still lacks an ALT scenario.
                    scenario(ScenarioKind.RD, "Crash") { msg("Op", "Drone", "Go") }
                }
            }
            // A use case in a phase declared not treated, with no actor, no refined requirement
            // and no scenario at all.
            phase(Phase.DEPLOY) { useCase("Ship", "Drone", emptyList()) }
        }.toModelSet()
        // Go is appended to the signals again after the build, so LC-14 sees it declared twice.
        val m = bad.copy(lifecycle = bad.lifecycle!!.copy(signals = bad.lifecycle!!.signals + SignalDef("Go")))
        // Every rule of layer lc, plus two requirement rules.
        val lc = Validator.rulesFor("layer:lc").joinToString(",") { it.id } + ",REQ-01,REQ-05"
        assertEquals("""
            LC-01 ERROR phases: phase Assess is neither treated nor declared not treated
            LC-01 ERROR phases: phase Deploy has no reason
            LC-01 ERROR phases: phase Prepare is neither treated nor declared not treated
            LC-01 ERROR phases: phase Sustain is neither treated nor declared not treated
            LC-01 ERROR phases: phase Undeploy is neither treated nor declared not treated
            LC-02 ERROR 3. Deploy::Ship: use case in phase Deploy, declared not treated
            LC-02 ERROR phases::Plan: treated phase Plan has no use case
            LC-03 ERROR 4. Execute::Fly: actor 'Ghost' is not a participant of the context
            LC-04 WARNING context::Tower: 'Tower' exchanges with the system but is the actor of no use case
            LC-05 ERROR 3. Deploy::Ship: no actor
            LC-05 ERROR 4. Execute::Fly: subject is 'Other', not the SoI 'Drone'
            LC-06 ERROR requirements::R1: R1 is refined by no use case
            LC-07 WARNING 3. Deploy::Ship: refines no requirement
            LC-07 WARNING 4. Execute::Fly: refines no requirement
            LC-08 ERROR Fly::[SD 1] N: 'Bob' is not an actor of Fly
            LC-09 WARNING 4. Execute::Fly: actor 'Ghost' appears in no scenario
            LC-10 ERROR 3. Deploy::Ship: no ALT scenario and no reason for its absence
            LC-10 ERROR 3. Deploy::Ship: no RD scenario and no reason for its absence
            LC-10 ERROR 3. Deploy::Ship: no nominal scenario (SD)
            LC-10 ERROR 4. Execute::Fly: no ALT scenario and no reason for its absence
            LC-11 ERROR Fly::[SD 1] N: Drone → Drone: Go has no exchange in the context
            LC-11 ERROR Fly::[SD 1] N: Drone → Op: Go has no exchange in the context
            LC-11 ERROR Fly::[SD 1] N: Op → Bob: Go has no exchange in the context
            LC-12 WARNING context::Tower -> Drone: Ping: exchange used by no scenario
            LC-14 ERROR signals::Go: signal 'Go' declared 2 times
            LC-15 ERROR Fly::[SD 1] N: message from the SoI to itself: write it as a self-message naming a function
            LC-15 ERROR Fly::[SD 1] N: self-message on 'Op', which is not the SoI
            LC-16 WARNING Fly::[RD 1] Crash: verifies no requirement
            LC-16 WARNING Fly::[SD 1] N: verifies no requirement
            LC-16 WARNING requirements::R1: R1 (simulation) is verified by no scenario
            LC-17 WARNING Fly::[RD 1] Crash: dysfunctional scenario linked to no requirement
            LC-18 ERROR mission: no end state
            LC-18 ERROR mission::O1: objective O1 has no MOE
            LC-18 ERROR mission::O2: objective O2 has no MOE
            LC-19 ERROR mission::E1: definition, unit or target missing
            LC-19 ERROR mission::E1: no MOP drives E1
            LC-19 ERROR mission::E1: objective 'O3' does not exist
            LC-20 ERROR mission::P1: drives an unknown MOE: [E9]
            LC-20 ERROR mission::P1: requirement R7 does not exist
            LC-20 WARNING mission::P1: simulation MOP measured by no scenario
            LC-20 WARNING mission::P1: simulation MOP without a measure
            LC-21 WARNING requirements::R1: condition 'wind' is covered by no scenario
            REQ-01 WARNING requirements::R2: the text is not a 'shall' statement
            REQ-05 ERROR requirements::R2: derives from unknown 'R9'
        """.trimIndent().lines(), found(m, lc))
    }

    private val lc = droneLifecycle().toModelSet()
    /**
     * A functional model with deliberate gaps: an unused technical function, unreachable states, a
     * self-transition and a transition into a nested region.
     */
    private val fnd = FunctionalBuilder("Drone", lc.lifecycle, Existing.NONE).apply {
        signal("Go"); internalSignal("Stop")
        service("S") { function("fly"); function("spare", kind = FunctionKind.TECHNICAL) }
        mission {
            region("main") {
                // Fast is the initial state of the nested region, but no transition reaches Slow
                // or Lost.
                initial("Ready"); state("Flying", does = "fly") { region("r") { initial("Fast"); state("Slow") } }; state("Lost")
                // Tick loops Flying onto itself (FN-06), and X leads from Ready straight into the
                // nested region of Flying (FN-07).
                transition("Ready", "Flying", on = "Go"); transition("Flying", "Flying", on = "Tick"); transition("Ready", "Fast", on = "X")
            }
        }
    }.build()

    @Test
    fun `functional rules check the mission machine, the scenarios and the coverage`() {
        // Each run refines the nominal lifecycle scenario and reports coverage of M, with the
        // given transitions listed as missed.
        fun cov(id: String, v: Verdict, vararg miss: String) =
            ScenarioRun(id, Layer.FN, v, refines = "Fly::[SD 1] Nominal", coverage = listOf(Coverage("M", 3, 1, miss.toList())))
        // Passing runs a and b miss t1, t2 and t2, t3, so only t2 is missed by both and FN-13
        // reports it; t9 is missed only by failing c and is not reported.
        val m = fnd.toModelSet(lc).copy(runs = listOf(cov("a", Verdict.PASS, "t1", "t2"), cov("b", Verdict.PASS, "t2", "t3"), cov("c", Verdict.FAIL, "t9")))
        // Done is exchanged in the lifecycle scenario, but neither fly nor spare sends it, hence
        // FN-03.
        assertEquals(listOf(
            "FN-03 ERROR functions: 'Done' leaves the system in a scenario, but no function sends it",
            "FN-06 ERROR mission::Flying: self-transition on [Tick]",
            "FN-07 ERROR mission::main: Ready → Fast leaves its region",
            "FN-08 ERROR mission::Lost: state 'Lost' is unreachable",
            "FN-08 ERROR mission::Slow: state 'Slow' is unreachable",
            "FN-09 WARNING functions::spare: function run by no mode, effect or call",
            "FN-13 ERROR t2: never taken in the passing scenarios of M",
        ), found(m, "FN-01,FN-02,FN-03,FN-04,FN-06,FN-07,FN-08,FN-09,FN-12,FN-13,TR-09"))
        // With a and b dropped, only failing c refines the nominal scenario, so FN-12 fires; with
        // them present it does not.
        assertEquals(listOf("FN-12 ERROR Fly::[SD 1] Nominal: its functional scenario does not pass: c FAIL"),
            found(m.copy(runs = m.runs!!.drop(2)), "FN-12"))
    }

    @Test
    fun `logical and trade-off rules check components, cuts, replays and choices`() {
        // Pilot is given only Ready; LG-23 expects one unresolved cut on it, and TR-11 reports
        // that it satisfies no requirement.
        val lg = logical("Drone", fnd.model) {
            allocate("Ready", component("Pilot"))
            component("Own", ownLogic = true) {
                port("p", inputs = listOf("Go"), outputs = listOf("Go"))
                // In Own, A is declared twice (LG-13), B has no incoming transition (LG-26), f2
                // refines an unknown function and f3 refines none (LG-24); Go is both input and
                // output of p (LG-04).
                stm { region { initial("A", refines = "Nowhere"); state("B"); state("A") } }
                function("helper"); function("f2", refines = "nope"); function("f3", kind = FunctionKind.SERVICE)
            }
            // Manual refines Nowhere in one state and nothing in the other, and satisfies the
            // unknown R9.
            component("Manual") { stm { region { initial("Idle"); state("X", refines = "Nowhere") } }; satisfies("R9") }
            // Both Pilot and Own send Abort to themselves, which LG-16 reports as decided by two
            // components.
            signals("Pilot") { selfSend("Abort") }; signals("Own") { selfSend("Abort") }
            // Other_ext is on the boundary but is no lifecycle exchange; Go_ext and Done raise
            // nothing.
            context("Sys") { boundary(listOf("Go_ext", "Other_ext", "Done")) }
            // C has no score, B's score has no evidence, E1 is unaffected with an empty reason,
            // and the choice Z is no candidate and has no rationale.
            tradeoff("Motor", listOf("A", "B", "C")) {
                criterion("mass", measure = "P1") { score("A", 3, Evidence("analysis", "10")); score("B", 2) }
                unaffected("E1", because = "")
                choose("Z", "")
            }
        }.toModelSet(fnd.toModelSet(lc))
        // l1 replays f1 but fails (LG-22); f2 refines a lifecycle scenario that does not exist
        // (TR-13) and has no logical replay.
        val m = lg.copy(runs = listOf(
            ScenarioRun("f1", Layer.FN, Verdict.PASS, verifies = listOf("R1"), steps = listOf(RunStep(entered = listOf("Flying")))),
            ScenarioRun("l1", Layer.LG, Verdict.FAIL, refines = "f1", measures = listOf("P1"), steps = listOf(RunStep(entered = listOf("Flying")))),
            ScenarioRun("f2", Layer.FN, Verdict.PASS, refines = "Fly::Nope")))
        assertEquals(listOf(
            "LG-04 ERROR Own::p: 'Go' is both in and out on p",
            "LG-13 ERROR Own::A: state name used 2 times",
            "LG-14 ERROR Manual::X: refines 'Nowhere', which is not a mission state",
            "LG-14 WARNING Manual::Idle: refines no functional state",
            "LG-16 ERROR decision::Abort: decided by [Pilot, Own]",
            "LG-17 ERROR Sys::boundary: 'Other_ext' crosses the boundary but is no lifecycle exchange",
            "LG-22 ERROR f1: its logical replay does not pass: l1 FAIL",
            "LG-22 ERROR f2: functional scenario not replayed on the logical architecture",
            "LG-23 ERROR Pilot::off-TO RENAME: a cut is not resolved",
            "LG-24 ERROR Own::f2: refines 'nope', which is not a functional function",
            "LG-24 ERROR Own::f3: refines no functional function",
            "LG-26 ERROR Manual::X: state 'X' is unreachable",
            "LG-26 ERROR Own::B: state 'B' is unreachable",
        ), found(m, "LG-02,LG-04,LG-13,LG-14,LG-16,LG-17,LG-22,LG-23,LG-24,LG-26"))
        assertEquals(listOf(
            "TR-11 WARNING components::Pilot: satisfies no requirement",
            "TR-13 ERROR lg::Manual: points to unknown requirement 'R9'",
            "TR-13 ERROR run::f2: refines unknown lifecycle scenario 'Fly::Nope'",
            "TR-15 ERROR requirements::R1: failed:  P1=no (target yes)",
            "TR-16 ERROR tradeoff::Motor: E1 declared unaffected without a reason",
            "TR-17 WARNING tradeoff::Motor::mass: no score for 'C'",
            "TR-17 WARNING tradeoff::Motor::mass: score of 'B' has no evidence",
            "TR-18 ERROR tradeoff::Motor: no chosen candidate among [A, B, C]",
            "TR-18 ERROR tradeoff::Motor: no rationale",
        ), found(m, "TR-11,TR-13,TR-15,TR-16,TR-17,TR-18,TR-19"))
    }

    @Test
    fun `an estimate far from the measured value reopens the trade-off`() {
        // P1 counts how many times Flying is entered, with a target of at least one.
        val mission = Mission("done", emptyList(), emptyList(), listOf(Mop("P1", "", "", ">=1", listOf("E1"), "R1", measure = count(entered("Flying")))))
        // The analysis estimate for A on P1 is 10.
        val tradeoff = TradeOff("Motor", listOf("A"), listOf(Criterion("mass", "P1", scores = mapOf("A" to Score(1, Evidence("analysis", "10"))))), choice = "A")
        val m = ModelSet(lifecycle = LifecycleModel("Drone", mission), logical = LogicalModel("Drone", tradeOffs = listOf(tradeoff)),
            runs = listOf(ScenarioRun("l1", Layer.LG, Verdict.PASS, steps = List(13) { RunStep(entered = listOf("Flying")) })))
        // Thirteen steps, each entering Flying, measure 13; (13 − 10) / 10 = 30 % apart, which
        // TR-19 reports.
        assertEquals(listOf("TR-19 WARNING tradeoff::Motor::mass: estimate 10.0, measured 13.0 (30 % apart)"), found(m, "TR-19"))
    }

    @Test
    fun `plugin findings map onto their rules by code and layer`() {
        // A finding with no element is placed at its code; WEIRD, an unknown fn code at INFO, is
        // reported by FN-99P as a WARNING.
        val m = ModelSet(pluginFindings = listOf(
            PluginFinding("ROUTE_BOUNDARY_MISMATCH", Severity.ERROR, "m1", "Sys"),
            PluginFinding("SEND_NO_PORT", Severity.INFO, "m2", layer = "fn"),
            PluginFinding("WEIRD", Severity.INFO, "m3", layer = "fn"),
            PluginFinding("PORT_UNCONNECTED", Severity.ERROR, "m4")))
        // ROUTE_BOUNDARY_MISMATCH appears under both LG-11 and LG-12, PORT_UNCONNECTED with no
        // layer under LG-27P, and SEND_NO_PORT under none of the selected rules.
        assertEquals(listOf(
            "FN-99P WARNING WEIRD: WEIRD: m3",
            "LG-11 ERROR Sys: ROUTE_BOUNDARY_MISMATCH: m1",
            "LG-12 ERROR Sys: ROUTE_BOUNDARY_MISMATCH: m1",
            "LG-27P ERROR PORT_UNCONNECTED: PORT_UNCONNECTED: m4",
        ), found(m, "LG-05,LG-11,LG-12,LG-27P,FN-99P,LG-99P"))
    }

    @Test
    fun `a fn plugin finding whose code only an lg rule lists goes to FN-99P`() {
        val m = ModelSet(pluginFindings = listOf(PluginFinding("SIGNAL_NOT_CONSUMED", Severity.ERROR, "m", "Sys", layer = "fn")))
        // Although LG-09 is selected, the fn finding lands only in FN-99P.
        assertEquals(listOf("FN-99P ERROR Sys: SIGNAL_NOT_CONSUMED: m"), found(m, "FN-99P,LG-09"))
    }
}
