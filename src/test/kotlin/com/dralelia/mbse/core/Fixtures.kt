/*
 * Builds the shared test models: a drone lifecycle on which the lifecycle rules hold, its
 * functional layer on top, and a helper for scenario runs; other tests rely on the names declared
 * here, such as Fly::[SD 1] Nominal, P1, Ready and Flying.
 */
package com.dralelia.mbse.core

/** A small drone lifecycle on which every lifecycle rule holds. */
fun droneLifecycle(extra: LifecycleBuilder.() -> Unit = {}) = lifecycle {
    val soi = soi("Drone")
    val op = newActor("Operator")
    val go = newSignal("Go")
    val done = newSignal("Done")
    requirement("R1", "The drone shall fly the area", ReqKind.CAPABILITY, Method.SIMULATION)
    requirement("R2", "The drone shall report its end", ReqKind.EXCHANGE, Method.TEST, derivedFrom = listOf("R1"))
    mission("Area covered") {
        objective("O1", "Cover the area")
        moe("E1", "share of the area covered", "%", ">=90", "O1", Method.SIMULATION)
        mop("P1", "the drone flies", "-", "yes", drives = "E1", requirement = "R1", measure = reached("Flying"))
    }
    phases {
        treated(Phase.EXECUTE)
        // Every phase other than EXECUTE is declared not treated with the same reason, so no phase
        // is left undecided.
        notTreated(*Phase.entries.filter { it != Phase.EXECUTE }.toTypedArray(), because = "out of scope")
    }
    context { flow(go, from = op, to = soi); flow(done, from = soi, to = op) }
    phase(Phase.EXECUTE) {
        useCase("Fly", subject = soi, actors = listOf(op), refines = listOf("R1", "R2")) {
            scenario(ScenarioKind.SD, "Nominal", verifies = listOf("R1", "R2"), measures = listOf("P1")) {
                // The self-message fly is what the functional function fly is later expected to
                // trace to.
                msg(op, soi, go); self(soi, "fly"); msg(soi, op, done)
            }
            absent(ScenarioKind.ALT, because = "no alternative")
            absent(ScenarioKind.RD, because = "no failure mode")
        }
    }
    // Runs after the defaults, so a caller's block adds use cases or phases to the finished drone
    // lifecycle.
    extra()
}

/** Its functional layer: a Ready/Flying mission with the self-message function `fly`. */
fun droneFunctional(lc: LifecycleModel = droneLifecycle().model) =
    FunctionalBuilder("Drone", lc, Existing.NONE).apply {
        signal("Go")
        internalSignal("Stop")
        service("Flight") {
            function("fly") { sendOn("Done", "p_out") }
            // idle reacts to Go by calling fly, so a component given Ready needs fly as well.
            function("idle") { reaction("Go") { call("fly") } }
        }
        mission {
            region("main") {
                initial("Ready", does = "idle")
                state("Flying", does = "fly")
                transition("Ready", "Flying", on = "Go")
                transition("Flying", "Ready", on = "Stop")
            }
        }
        satisfy("R1", "fly")
    }.build()

/**
 * Runs default to passing and verifying R1; the steps come from a vararg and are stored as a list.
 */
fun run(id: String, layer: Layer, verdict: Verdict = Verdict.PASS, vararg steps: RunStep, verifies: List<String> = listOf("R1")) =
    ScenarioRun(id, layer, verdict, verifies = verifies, steps = steps.toList())
