/*
 * Measures how much of each system's state machine one scenario run covers, and how much all runs
 * sharing its context cover together. Everything is computed once in init. The context is
 * resolved, and each system's nested states and state-to-state transitions are collected.
 * Traversed transitions are then inferred from per-step entered lists and snapshots. Transitions
 * that no run in the suite took become Branch records, which are classified by keyword, located
 * where their source state was held, and sorted. focusSnippet turns a Branch into a text skeleton
 * of a test case, and the totals are recomputed from systems on every access.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition

/**
 * Couverture de l'espace d'états des systèmes par une exécution de scénario.
 *
 * [suite] optionnel : les autres parcours du même contexte. La couverture DEPUIS LA
 * SUITE cumule les états et transitions atteints sur tous ces parcours.
 */
class ScenarioCoverage(
    val run: ScenarioRun,
    suite: List<ScenarioRun> = emptyList()
) {

    /** Tous les parcours du scénario : [run] d'abord, puis ceux de la suite qui partagent
     *  son contexte et ont un état initial. */
    val runs: List<ScenarioRun> =
        (listOf(run) + suite.filter { it !== run && it.definition.context == run.definition.context && it.initial.isNotEmpty() })

    /**
     * One entry per system in run.definition.systems, in the same order; filled only by init.
     */
    val systems: List<SystemCoverage>
    val branches: List<Branch>

    init {
        // If resolution throws, context is null, so every system gets no machine, empty states and
        // transitions, and contributes no branches.
        val context = runCatching { ScenarioPlayer.resolveContext(run.definition) }.getOrNull()
        val sys = mutableListOf<SystemCoverage>()
        val missing = mutableListOf<Branch>()
        for (system in run.definition.systems) {
            val machine = context?.let { ScenarioSystemsView.typeAt(it, system.path) }
                ?.let { ScenarioSystemsView.stateMachine(it) }
            val stateNodes = machine?.let { states(it.region) }.orEmpty()
            // Unnamed states become empty strings, so all of them match each other in visited
            // sets.
            val states = stateNodes.map { it.name ?: "" }
            // Seules les transitions entre états : celles issues de l'état initial ne
            // sont que l'entrée dans la machine.
            val transitions = machine?.let { transitions(it.region) }.orEmpty().filter { it.source is State && it.target is State }
            // This covers the main run only; the suite sets below union over runs, which already
            // starts with run.
            val traversed = traversed(run, system.path, transitions)
            val suiteTraversed = runs.flatMap { traversed(it, system.path, transitions) }.toSet()
            val suiteVisited = runs.flatMap { it.visitedStates(system.path) }.toSet()
            sys += SystemCoverage(
                system, states, transitions, run.visitedStates(system.path),
                traversed, suiteVisited, suiteTraversed
            )
            // Seules les transitions qu'aucun parcours de la suite n'a empruntées sont
            // des branchements manquants.
            missing += transitions.filter { it !in suiteTraversed }.map { transition ->
                val source = transition.source?.name ?: ""
                val target = transition.target?.name ?: ""
                val signal = transition.trigger.mapNotNull { (it.event as? SignalEvent)?.signal?.name }.firstOrNull()
                // Runs are tried in order, so the main run's site wins when its snapshots hold the
                // source; otherwise the first sibling that does is used.
                val site = runs.firstNotNullOfOrNull { r -> whereActive(r, system.path, source)?.let { Triple(r, it.first, it.second) } }
                // sourceTransient is true only when no run holds the source in any snapshot but
                // some run visited it.
                Branch(
                    system.path, transition, source, target, signal, kindOf(target, signal),
                    from = site?.first, after = site?.second, afterStep = site?.third,
                    sourceTransient = site == null && source in suiteVisited
                )
            }
        }
        systems = sys
        // False sorts before true, so located branches come first, then those found in the main
        // run, then by step index, then DYSFUNCTIONAL before ALTERNATIVE by enum order.
        branches = missing.sortedWith(
            compareBy({ it.afterStep == null }, { it.from !== run }, { it.afterStep?.index ?: 0 }, { it.kind })
        )
    }

    /** Totaux sur l'ensemble des systèmes, pour la note de synthèse. */
    val statesTotal get() = systems.sumOf { it.states.size }
    val statesReached get() = systems.sumOf { it.statesReached }
    val transitionsTotal get() = systems.sumOf { it.transitions.size }
    val transitionsTraversed get() = systems.sumOf { it.traversed.size }

    /** Mêmes mesures, cumulées sur TOUS les parcours de la suite. */
    val suiteStatesReached get() = systems.sumOf { it.suiteStatesReached }
    val suiteTransitionsTraversed get() = systems.sumOf { it.suiteTraversed.size }

    /**
     * An edge counts when its target is in the step's entered list and its source was active
     * before the step or entered earlier in that list. For example, with before [Idle] and entered
     * [Running, Fault], Idle→Running counts because Idle was active, and Running→Fault counts
     * because Running sits at index 0, ahead of Fault.
     */
    private fun traversed(run: ScenarioRun, path: String, edges: List<Transition>): Set<Transition> {
        val result = mutableSetOf<Transition>()
        var before = run.initial[path].orEmpty()
        // Only done steps that were not skipped can traverse anything.
        for (step in run.steps.filter { it.status.done && it.status != RunStatus.SKIPPED }) {
            val after = step.entered[path].orEmpty()
            for (edge in edges) {
                val from = edge.source?.name
                val landed = after.indexOf(edge.target?.name)
                if (landed < 0) continue
                // La source doit être active avant le pas, ou entrée plus tôt dans ce
                // même pas.
                if (from in before || from in after.subList(0, landed)) result += edge
            }
            // A step with an empty snapshot leaves before unchanged, so the next step is checked
            // against the last recorded snapshot.
            if (step.snapshot.isNotEmpty()) before = step.snapshot[path].orEmpty()
        }
        return result
    }

    /** La première phase qui se termine avec [state] tenu, et son dernier pas ; à défaut,
     *  la première phase et le premier pas où [state] apparaît dans un instantané. */
    private fun whereActive(run: ScenarioRun, path: String, state: String): Pair<PhaseRun, StepRun>? {
        for (phase in run.phases) {
            // This is the phase's last step that recorded a snapshot; earlier steps are ignored
            // for this first pass.
            val last = phase.steps.asReversed().firstOrNull { it.snapshot.isNotEmpty() }
            if (last != null && state in last.snapshot[path].orEmpty()) return phase to last
        }
        // Fallback: the state was held at some point but never at a phase's end.
        return run.phases.firstNotNullOfOrNull { phase ->
            phase.steps.firstOrNull { state in it.snapshot[path].orEmpty() }?.let { phase to it }
        }
    }

    class SystemCoverage(
        val system: SystemDefinition,
        val states: List<String>,
        val transitions: List<Transition>,
        val visited: Set<String>,
        val traversed: Set<Transition>,
        val suiteVisited: Set<String>,
        val suiteTraversed: Set<Transition>
    ) {
        /**
         * This counts visits by the main run alone, while neverReached and suiteStatesReached use
         * the whole suite.
         */
        val statesReached get() = states.count { it in visited }
        val neverReached get() = states.filterNot { it in suiteVisited }
        val suiteStatesReached get() = states.count { it in suiteVisited }
    }

    /** [from], [after] et [afterStep] : le parcours, la phase et le pas où la [source]
     *  est active ; null si elle ne l'est dans aucun instantané. */
    class Branch(
        val path: String,
        val transition: Transition,
        val source: String,
        val target: String,
        val signal: String?,
        val kind: Kind,
        val from: ScenarioRun?,
        val after: PhaseRun?,
        val afterStep: StepRun?,
        /** Source visitée par la suite mais jamais tenue dans un instantané. */
        val sourceTransient: Boolean
    )

    /**
     * Declaration order matters, because the branch sort compares kinds by ordinal.
     */
    enum class Kind(val label: String) {
        DYSFUNCTIONAL("Dysfonctionnelles"),
        ALTERNATIVE("Alternatives")
    }

    /** Dysfonctionnel si la cible ou le signal porte un mot-clé de défaillance. */
    private fun kindOf(target: String, signal: String?): Kind = when {
        // The match is a case-insensitive substring match, so a target named "DegradedMode"
        // matches "degrad".
        DYSFUNCTIONAL.containsMatchIn(target) || signal != null && DYSFUNCTIONAL.containsMatchIn(signal) -> Kind.DYSFUNCTIONAL
        else -> Kind.ALTERNATIVE
    }

    /**
     * Squelette d'un cas de test (focus) à compléter pour couvrir [branch].
     */
    fun focusSnippet(branch: Branch): String {
        // When the source was never held in a snapshot, the main run supplies the phases and the
        // title.
        val from = branch.from ?: run
        // This lists phase names up to and including the branch's phase; when after is null,
        // takeWhile never stops and every phase is listed.
        val given = from.phases.takeWhile { it !== branch.after }.map { it.definition.name } +
                listOfNotNull(branch.after?.definition?.name)
        // [into] repris du premier pas qui injecte le même signal.
        val into = from.definition.steps.firstOrNull { it.signal == branch.signal }?.into
        return buildString {
            val signal = branch.signal ?: "<signal : transition de complétion depuis ${branch.source}>"
            // The title is cut at its first " - " and then at its first " · " to keep only the
            // scenario prefix.
            appendLine("focus(SPEC, " + q("${from.definition.title.substringBefore(" - ").substringBefore(" · ")} · ${branch.source} → ${branch.target}") + ",")
            appendLine("      " + q("Vérifier que, depuis ${branch.source}, ${branch.signal ?: "la complétion"} mène à ${branch.target}.") + ",")
            appendLine("      NOMINAL, [phase(" + q(branch.signal ?: branch.target) + ", " + q("${branch.source} → ${branch.target}") + ", [")
            // Without a step to borrow into from, the literal None is written.
            appendLine("          step(" + q(signal) + ", " + (into?.let { q(it) } ?: "None") + ", {" + q(branch.path) + ": " + q(branch.target) + "},")
            appendLine("               " + q("TODO : ce qui se passe, en termes métier.") + "),")
            appendLine("      ])],")
            appendLine("      given=[${given.joinToString(", ") { q(it) }}], **COMMON)")
        }
    }

    /**
     * The walk is depth-first into each state's own regions, so a parent appears before its
     * substates.
     */
    private fun states(regions: Collection<Region>): List<State> =
        regions.flatMap { region -> region.subvertex.filterIsInstance<State>().flatMap { listOf(it) + states(it.region) } }

    /**
     * Each region's own transitions come first, then those of regions nested in its states.
     */
    private fun transitions(regions: Collection<Region>): List<Transition> =
        regions.flatMap { region -> region.transition.toList() + region.subvertex.filterIsInstance<State>().flatMap { transitions(it.region) } }

    companion object {
        /** Mots-clés qui signalent un branchement dysfonctionnel. */
        private val DYSFUNCTIONAL = Regex("(?i)degrad|crash|fail|bad|storm|emergenc|error|fault|lost|loss|abort|panne|défaill|alarm")
        /**
         * Backslashes are escaped before quotes, so the backslashes added for quotes are not
         * doubled again.
         */
        private fun q(text: String) = "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
}
