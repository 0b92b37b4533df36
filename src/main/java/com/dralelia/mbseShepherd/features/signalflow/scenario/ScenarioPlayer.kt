/*
 * Plays scenario runs one after another on a single daemon worker. Every engine call that touches
 * the model is pushed onto the Swing event thread through a blocking helper. A run goes from
 * execute to reset and then playSteps, which starts the engine session, maps sheet paths to
 * runtime paths and waits for a readable initial state. It then plays each phase's steps: playStep
 * sends a signal, waits, and polls snapshots until the checks hold or the timeout passes. Volatile
 * flags set from the UI side are polled by the worker between sleeps, and the finally block in
 * execute always stops the engine and derives the verdict.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import java.util.concurrent.Executors
import javax.swing.SwingUtilities

/**
 * Lit un [ScenarioRun] sur un worker, jamais sur l'EDT.
 *
 * ### Le flux
 *
 * Pour chaque étape :
 *  1. on envoie le signal, sur l'EDT ;
 *  2. on laisse la simulation se stabiliser — une vraie attente (`sleep`) ;
 *  3. on relit les states des cibles de façon **synchrone** (EDT + invokeAndWait)
 *     jusqu'à ce que les checks tiennent ou que le délai passe ;
 *  4. on compare, et on relève les violations.
 */
object ScenarioPlayer {

    /**
     * A single thread means queued runs never overlap, so the shared fields current, engine and
     * runtime belong to one run at a time.
     */
    private val queue = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "OMF scenario player").apply { isDaemon = true }
    }

    /**
     * Cleared when each run starts, so a stop only reaches the run in progress; pause,
     * waitWhilePaused and the polling loop in playStep all check it between sleeps.
     */
    @Volatile private var stopRequested = false

    /** Le run en cours. */
    @Volatile var current: ScenarioRun? = null
        private set

    /** Pause à la prochaine étape, comme le pas à pas d'un run. */
    @Volatile var paused = false
        private set

    /** Les runs s'enfilent sur un seul worker. */
    fun play(run: ScenarioRun) {
        // PENDING is shown while the run waits in the queue; execute replaces it with RUNNING once
        // the worker picks it up.
        run.status = RunStatus.PENDING
        run.changed()
        queue.submit { execute(run) }
    }

    /** Demande l'arrêt du run en cours. */
    fun stop() {
        stopRequested = true
        // Clearing paused releases waitWhilePaused, so a paused worker notices the stop within one
        // 100 ms slice.
        paused = false
    }

    fun pause() {
        // Pausing has no effect when no run is current.
        if (current != null) {
            paused = true
            current?.changed()
        }
    }

    fun resume() {
        paused = false
        current?.changed()
    }

    /** Laisse passer une étape pendant la pause — le pas à pas. */
    fun step() {
        // Only meaningful while paused; waitWhilePaused consumes the flag, so exactly one step
        // passes before the worker blocks again.
        if (paused) stepOnce = true
    }

    @Volatile private var stepOnce = false

    /** Attend tant que le run est en pause, sauf pas à pas ou arrêt. Le run
     *  reste `RUNNING`. */
    private fun waitWhilePaused() {
        while (paused && !stepOnce && !stopRequested) Thread.sleep(100)
        // Reset on every exit, so the next step waits again if the run is still paused.
        stepOnce = false
    }

    /** Le moteur du run, résolu sur l'EDT au lancement. */
    @Volatile private var engine: ScenarioEngine = CstScenarioEngine

    // ---- exécution --------------------------------------------------------

    private fun execute(run: ScenarioRun) {
        stopRequested = false
        paused = false
        current = run
        // The engine is resolved on the event thread and stays fixed for the whole run.
        engine = edt { ScenarioEngines.forActiveProject() }
        // Clears results left by an earlier play of the same run object, so a rerun starts from
        // PENDING.
        reset(run)
        run.status = RunStatus.RUNNING
        run.startedAt = System.currentTimeMillis()
        run.changed()

        try {
            playSteps(run)
        } catch (thrown: Throwable) {
            // On déballe pour lire le vrai motif.
            val cause = thrown.cause ?: thrown
            // Prefers the cause's message; when neither carries one, the outer exception's class
            // name is used.
            run.message = cause.message ?: thrown.javaClass.simpleName
            OMFLogger.warn("Scenario '${run.definition.title}' failed: ${run.message}")
        } finally {
            // Relâcher la simulation advient toujours.
            runCatching { edt { engine.stop() } }
            // Tout ce qui n'a pas pu jouer est « sauté » : c'est la phase qui a
            // cassé qui porte le rouge, pas les suivantes.
            run.steps.filter { !it.status.done }.forEach { it.status = RunStatus.SKIPPED }
            // Phases that never finished get a verdict from their steps, which are now mostly
            // SKIPPED.
            run.phases.forEach { if (!it.status.done) it.status = verdict(it) }
            // PASS n'est accessible que si tout a été joué.
            run.status = if (run.measuredSteps.any { it.status != RunStatus.PASS } ||
                run.measuredPhases.any { it.status != RunStatus.PASS } ||
                run.never.any { it.ok == false } || run.message != null) RunStatus.FAIL
            else RunStatus.PASS
            // The stop message is set after the verdict, so it does not count in the message check
            // above.
            if (stopRequested && run.message == null) run.message = "Arrêté par l'utilisateur"
            run.durationMs = System.currentTimeMillis() - run.startedAt
            // With current null, pause() becomes a no-op until the next run starts.
            current = null
            paused = false
            run.changed()
        }
    }

    /** Chemin abstrait → objet réel lu par le moteur. Rempli à l'ouverture
     *  d'une session, lu partout ailleurs. */
    @Volatile private var runtime: Map<String, String> = emptyMap()

    private fun reset(run: ScenarioRun) {
        run.message = null
        run.initial = emptyMap()
        // visited is locked here as in record, which is the only other writer shown.
        synchronized(run.visited) { run.visited.clear() }
        run.never.forEach { it.ok = null }
        run.phases.forEach {
            it.status = RunStatus.PENDING
            it.reached.forEach { check -> check.ok = null }
            it.steps.forEach { step ->
                step.status = RunStatus.PENDING
                step.durationMs = 0
                step.error = null
                step.checks.forEach { check -> check.ok = null }
                step.violations.clear()
                step.snapshot = emptyMap()
                step.entered = emptyMap()
                step.sent = emptyList()
            }
        }
    }

    private fun playSteps(run: ScenarioRun) {
        val definition = run.definition

        // Une seule session par run. Le moteur nomme lui-même le contexte
        // effectivement travaillé.
        val contextName = edt { engine.start(definition) }
        // Blocks the worker, not the event thread, until the engine reports the session started.
        engine.awaitStarted(definition)
        // Only the systems' paths are read and checked; drivers and step targets are resolved
        // below but never read.
        val paths = definition.systems.map { it.path }
        // Les objets joués ne sont pas que les systèmes : les pilotes et les
        // cibles des étapes ont aussi un chemin d'exécution à résoudre, sans
        // qu'on lise leur état.
        val allPaths = (definition.systems + definition.drivers)
            .map { it.path } + definition.steps.mapNotNull { it.into }
        // Each distinct path maps to the engine's runtime path, or to itself when the engine
        // returns null.
        runtime = allPaths.distinct().associateWith { edt { engine.runtimePath(definition, it) } ?: it }
        // Sous CST, laisser au moteur le temps de démarrer avant le premier envoi.
        if (engine is CstScenarioEngine) Thread.sleep(2_000)

        // Attendre jusqu'à trente secondes une lecture complète, sans `error`
        // et non vide : une lecture fausse fausserait toute la mesure.
        val deadline = System.currentTimeMillis() + 30_000
        var initial: Map<String, List<String>>
        while (true) {
            // A failed read counts as an empty map, which is never ready, so the loop retries.
            initial = runCatching { snapshot(paths) }.getOrDefault(emptyMap())
            // Ready needs every system present, no first state starting with "error", and at least
            // one object with a non-empty state list.
            val ready = initial.size == paths.size &&
                initial.values.none { it.firstOrNull()?.startsWith("error") == true } &&
                initial.values.any { it.isNotEmpty() }
            if (ready) break

            if (System.currentTimeMillis() > deadline) {
                // Lists paths with no state or an error state; when none match, the message says
                // there is no initial state.
                val notReady = paths.filter { path ->
                    val state = initial[path]?.firstOrNull()
                    state == null || state.startsWith("error")
                }
                error("la simulation de '$contextName' (${engine.name}) ne démarre pas " +
                    "(objets illisibles : ${notReady.joinToString().ifEmpty { "aucun état initial" }} ; " +
                    "bouton « Contexte… » pour choisir un autre bloc)")
            }
            pause(500)
        }

        // Laisser le contexte se stabiliser avant de jouer.
        pause((engine.settle(definition, null) * 1000).toLong())

        // Clé d'objet du moteur → chemin du Sheet : les activations se relisent
        // sous le chemin que le Sheet connaît.
        val keys = edt {
            // Keys are engine object keys and values are sheet paths; if objectKey throws, the
            // path is its own key.
            paths.associateBy { path ->
                runCatching { engine.objectKey(runtimeOf(path)) }.getOrDefault(path)
            }
        }

        // Unlike the wait loop, a read failure here propagates and fails the run in execute.
        run.initial = snapshot(paths)
        record(run, run.initial, emptyMap())
        run.changed()

        // Phases left when a stop breaks out stay unfinished and are settled in execute's finally.
        for (phase in run.phases) {
            if (stopRequested) break
            phase.status = RunStatus.RUNNING
            // Ce que CETTE phase a atteint.
            val phaseVisited = hashMapOf<String, MutableSet<String>>()
            run.changed()

            for (step in phase.steps) {
                waitWhilePaused()
                if (stopRequested) break
                // Setup phases are not measured, so never-checks are not applied during them.
                playStep(run, step, paths, keys, measured = !phase.definition.setup)
                for ((path, states) in step.snapshot.entries + step.entered.entries) {
                    phaseVisited.getOrPut(path) { hashSetOf() } += states
                }
            }

            for (check in phase.reached) {
                val joue = phaseVisited[check.path].orEmpty()
                // A reached check passes if the state was seen at any point in this phase, not
                // only at its end.
                check.ok = check.state in joue
            }
            phase.status = verdict(phase)
            run.changed()

            // Un préalable qui tombe annule la suite : sans lui, les étapes
            // mesurées se jouent dans un état qui n'est pas celui qui a été
            // promis.
            if (phase.definition.setup && phase.status != RunStatus.PASS) {
                val cassure = phase.steps.firstOrNull { it.status == RunStatus.FAIL }
                run.message = "Préalable non atteint : ${phase.definition.name}" +
                    "${cassure?.let { " (${it.definition.signal})" }.orEmpty()}, " +
                    "partie mesurée non jouée"
                // Returning here skips the final promotion of never-checks, which stay null.
                return
            }
        }
        // Un état interdit qui n'est jamais apparu a tenu sa promesse.
        run.never.filter { it.ok == null }.forEach { it.ok = true }
    }

    private fun playStep(
        run: ScenarioRun,
        step: StepRun,
        paths: List<String>,
        keys: Map<String, String>,
        measured: Boolean,
    ) {
        val definition = run.definition
        step.status = RunStatus.RUNNING
        run.changed()
        // The engine cursor is read next, before sending, so the activations and sends read later
        // are those that follow this step's signal.
        val started = System.currentTimeMillis()
        // Le curseur de la simulation avant l'envoi.
        val cursor = engine.cursor()

        try {
            edt {
                // The target goes through runtimeOf; a null target is passed to the engine as
                // null.
                engine.send(step.definition.signal, step.definition.into?.let(::runtimeOf))
            }
        } catch (thrown: Throwable) {
            // A failed send fails the step at once, with no checks or never-checks evaluated; the
            // phase goes on with its next step.
            val cause = thrown.cause ?: thrown
            step.error = "envoi impossible : ${cause.message}"
            step.status = RunStatus.FAIL
            step.durationMs = System.currentTimeMillis() - started
            run.changed()
            return
        }

        // Laisser le message traverser la simulation.
        pause((engine.settle(definition, step.definition) * 1000).toLong())

        // On relit jusqu'à ce que chaque check soit vrai ou que le délai passe.
        val deadline = System.currentTimeMillis() + ((step.definition.timeout ?: definition.timeout) * 1000).toLong()
        // The step timeout overrides the scenario's and is in seconds: 2.5 gives a deadline 2500
        // ms ahead.
        var states = emptyMap<String, List<String>>()
        while (true) {
            // A failed read keeps the previous snapshot instead of clearing it.
            states = runCatching { snapshot(paths) }.getOrDefault(step.snapshot)
            evaluate(step, states)
            step.snapshot = states
            step.entered = entered(cursor, keys, paths)
            // Ce que les objets ont tenté d'envoyer, sous le chemin du Sheet.
            step.sent = engine.sends(cursor).map {
                // Sender paths are mapped through keys; an unknown object key becomes a null path.
                SentSignal(it.path?.let { path -> keys[path] }, it.signal, it.port, it.action)
            }
            run.changed()
            // Reaching the deadline only ends polling; the step's verdict is taken from its checks
            // below.
            if (step.checks.all { it.ok == true } || System.currentTimeMillis() > deadline || stopRequested) break
            pause(400)
        }

        // Adds the final states and activations to the run's visited history.
        record(run, states, step.entered)

        // Un état que le Sheet tient pour impossible, lu ou activé pendant une
        // étape mesurée.
        if (measured) for (check in run.never) {
            // A never-check matches either the final state or any state activated since the
            // cursor.
            val vus = states[check.path].orEmpty() + step.entered[check.path].orEmpty()
            if (check.state in vus) {
                check.ok = false
                step.violations += Check(CheckKind.NEVER, check.path, check.state).apply { ok = false }
            }
        }
        step.durationMs = System.currentTimeMillis() - started
        // PASS needs every check true and no never violation; a timed-out step with a false check
        // fails here.
        step.status = if (step.checks.all { it.ok == true } && step.violations.isEmpty()) RunStatus.PASS else RunStatus.FAIL
        run.changed()
    }

    private fun evaluate(step: StepRun, states: Map<String, List<String>>) {
        for (check in step.checks) {
            val observed = states[check.path].orEmpty()
            val holds = when (check.kind) {
                // ABSENT inverts the test; an object missing from the snapshot reads as empty, so
                // ABSENT holds and every other kind fails.
                CheckKind.ABSENT -> check.state !in observed
                else -> check.state in observed
            }
            check.ok = holds
        }
    }

    /** Tout ce qu'un objet a tenu au fil de la session — lecture ou activation. */
    private fun record(run: ScenarioRun, states: Map<String, List<String>>, entered: Map<String, List<String>>) {
        synchronized(run.visited) {
            for ((path, tenus) in states.entries + entered.entries) {
                // Entries starting with "error" are dropped; the linked set keeps first-seen order
                // without duplicates.
                run.visited.getOrPut(path) { linkedSetOf() } += tenus.filterNot { it.startsWith("error") }
            }
        }
    }

    /**
     * Activations since the cursor are kept only for known object keys that map to system paths,
     * then grouped by path in order.
     */
    private fun entered(cursor: Int, keys: Map<String, String>, paths: List<String>): Map<String, List<String>> =
        engine.activations(cursor).mapNotNull { (objectKey, state) ->
            val path = keys[objectKey] ?: return@mapNotNull null
            if (path in paths) path to state else null
        }.groupBy({ it.first }, { it.second })

    /** État courant des objets, lu sur l'EDT. Une erreur de lecture remonte à
     *  l'appelant. */
    private fun snapshot(paths: List<String>): Map<String, List<String>> = edt {
        // Reads by runtime path; paths missing from the reply are dropped rather than given an
        // empty list.
        val read = engine.states(paths.map(::runtimeOf))
        // La réponse rapporte sous le chemin de lecture : on la rend sous celui
        // que le Sheet connaît, sinon les checks ne la retrouvent jamais.
        paths.associateWith { read[runtimeOf(it)].orEmpty() }
            .filterKeys { read.containsKey(runtimeOf(it)) }
    }

    /**
     * An unmapped path is returned unchanged.
     */
    private fun runtimeOf(path: String): String = runtime[path] ?: path

    /**
     * Order matters: any FAIL step or false reached check wins first; steps [PASS, SKIPPED] fall
     * to the last branch and FAIL; no steps with all reached checks true gives PASS.
     */
    private fun verdict(phase: PhaseRun): RunStatus = when {
        phase.steps.any { it.status == RunStatus.FAIL } || phase.reached.any { it.ok == false } -> RunStatus.FAIL
        // Une phase dont toutes les étapes ont été sautées n'a rien prouvé.
        phase.steps.isNotEmpty() && phase.steps.all { it.status == RunStatus.SKIPPED } -> RunStatus.SKIPPED
        phase.steps.all { it.status == RunStatus.PASS } && phase.reached.all { it.ok == true } -> RunStatus.PASS
        else -> RunStatus.FAIL
    }

    // ---- le Sheet -> le projet --------------------------------------------

    /** Le bloc à simuler. Le nom du Sheet (`context`) est une attente, pas un
     *  fait : on le vérifie contre le modèle, et on s'arrête s'il n'y est pas. */
    fun resolveContext(definition: ScenarioDefinition): Class {
        // Resolution order is the user's choice, then contextId, then the model search by name,
        // then ScenarioContext.findByName.
        val project = Application.getInstance().project ?: error("aucun projet ouvert")
        // Le choix de l'utilisateur prime.
        ScenarioContext.chosen(definition)?.let { return it }
        definition.contextId?.let {
            (project.getElementByID(it) as? Class)?.let { bloc -> return bloc }
        }

        val nom = definition.context ?: error("le scénario ne nomme pas le bloc à simuler (\"context\")")

        // The search result is filtered to an exact name match, taking the first.
        return Finder.byNameAllRecursively().find(project.primaryModel as Element, arrayOf(Class::class.java), nom)
            .filterIsInstance<Class>().firstOrNull { it.name == nom }
            ?: ScenarioContext.findByName(nom)
            ?: error("bloc '$nom' introuvable dans le projet (bouton « Contexte… » pour le choisir)")
    }

    /** Attend réellement, par tranches de 200 ms, et s'interrompt dès qu'un
     *  arrêt est demandé. */
    private fun pause(millis: Long) {
        // Sleeps in slices of at most 200 ms: 500 gives 200, 200 and 100.
        var restant = millis
        while (restant > 0 && !stopRequested) {
            Thread.sleep(minOf(restant, 200))
            restant -= 200
        }
    }

    private fun <T> edt(block: () -> T): T {
        // Already on the event thread, the block runs directly, since invokeAndWait cannot be
        // called from it.
        if (SwingUtilities.isEventDispatchThread()) return block()
        var result: Result<T>? = null
        // runCatching inside the block lets getOrThrow rethrow the original exception on the
        // worker instead of invokeAndWait's wrapper.
        SwingUtilities.invokeAndWait { result = runCatching(block) }
        return result!!.getOrThrow()
    }
}
