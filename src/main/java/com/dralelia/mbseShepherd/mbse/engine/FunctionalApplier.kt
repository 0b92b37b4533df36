/*
 * Turns a FunctionalModel into the nested map spec that LogicalArchitectureBuilder.build expects,
 * runs the build, and then adds Satisfy and Trace links and `kind` marks to what was built. apply
 * works in a fixed order. First it makes sure the target package exists, because spec embeds that
 * Package object. Then it builds. Last, it opens a links session that finds the built activities
 * again by name. plan and spec open no session. spec only reads the reuse source and appends to
 * the shared warnings list. The state machine maps come from region, state and transition, which
 * call each other for nested regions.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.Accept
import com.dralelia.mbse.core.Action
import com.dralelia.mbse.core.Call
import com.dralelia.mbse.core.Decide
import com.dralelia.mbse.core.FunctionalModel
import com.dralelia.mbse.core.Parallel
import com.dralelia.mbse.core.RegionSpec
import com.dralelia.mbse.core.SendOn
import com.dralelia.mbse.core.SendSelf
import com.dralelia.mbse.core.SignalKind
import com.dralelia.mbse.core.StateSpec
import com.dralelia.mbse.core.TransitionSpec
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalArchitectureBuilder
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause

/**
 * Transcrit un [FunctionalModel] en paquet fonctionnel (blocs, fonctions, machine
 * a etats, contexte de simulation) via [LogicalArchitectureBuilder.build], puis pose
 * les liens Satisfaire / Tracer et les marques `kind`.
 *
 * Chaque edition du modele passe par sa propre session (callInsideSession), sous
 * [McpListenerPause].
 */
class FunctionalApplier(
    private val project: Project,
    private val into: String,
    private val reuseFrom: String?,
) {

    // ---- etape pure : FunctionalModel → spec du constructeur ---------------

    /**
     * Plan en lecture seule : un rapport de la construction prevue, sans rien
     * modifier et sans ouvrir de session.
     */
    fun plan(fn: FunctionalModel): List<PlanOp> = listOf(
        PlanOp(
            if (Reader.byPath(project, into) == null) "CREATE" else "REBUILD",
            "Package",
            into,
            "v0 rebuilds the functional package",
        ),
        PlanOp(
            "CREATE", "Mission",
            "$into::${fn.soi}",
            "${fn.mission.allStates().size} state(s), " +
                "${fn.mission.allTransitions().size} transition(s), " +
                "${fn.functions.size} function(s)",
        ),
    )

    /**
     * Convertit le modele en SPEC du constructeur (objets, pas de JSON : l'owner
     * est un [Package] reel).
     */
    fun spec(fn: FunctionalModel, owner: Package, warnings: MutableList<String>): Map<String, Any?> {
        // associateBy keeps the last function for a repeated name, so duplicates collapse to one
        // entry and only that body is emitted.
        val byName = fn.functions.associateBy { it.name }
        // appelees en premier : tri topologique sur les Call intra-modele.
        val ordered = linkedSetOf<String>()
        // This is a depth-first post-order walk, so a callee lands in `ordered` before its caller:
        // A→B→C yields C, B, A. `path` holds the current call chain, so a cycle (A→B→A) stops
        // instead of recursing, and A is added after B.
        fun visit(n: String, path: Set<String>) {
            if (n in ordered || n in path) return
            byName[n]?.allActions()?.filterIsInstance<Call>()
                ?.forEach { visit(it.function, path + n) }
            // A called name that is not a function of this model is still visited but never added,
            // so it adds no entry of its own.
            if (n in byName) ordered += n
        }
        // Functions no one calls are still reached here, and names already placed are skipped by
        // the guard in visit.
        fn.functions.forEach { visit(it.name, emptySet()) }

        // Each action becomes zero or more step maps. Decide yields one opaque step, and Parallel
        // contributes its branches' steps in branch order. Each nested Parallel or Decide appends
        // its own warning.
        fun steps(actions: List<Action>): List<Map<String, Any>> = actions.flatMap { a ->
            when (a) {
                is Call -> listOf(mapOf("call" to a.function))
                is SendSelf -> listOf(mapOf("send" to a.signal))
                is SendOn -> listOf(mapOf("send" to a.signal, "port" to a.port))
                is Accept -> listOf(mapOf("accept" to a.signal))
                // decision : action opaque.
                is Decide -> {
                    warnings += "decision on '${a.on}' written as an opaque action (builder v0)"
                    listOf(mapOf("opaque" to "decide on ${a.on}"))
                }
                // parallele : aplati en sequence.
                is Parallel -> {
                    warnings += "parallel branches written in sequence (builder v0)"
                    a.branches.flatMap { steps(it) }
                }
            }
        }

        // getValue cannot miss, because `ordered` only ever receives names present in byName.
        val functions = ordered.map(byName::getValue).map { f ->
            linkedMapOf<String, Any?>(
                "name" to f.name,
                "steps" to steps(f.body),
                "reactions" to f.reactions.map { r -> mapOf("on" to r.on, "steps" to steps(r.steps)) },
            )
        }

        // A single region is inlined as the state machine map itself. Any other count, including
        // zero, is wrapped as {"regions": [...]}.
        val stm = if (fn.mission.regions.size == 1) region(fn.mission.regions[0])
        else mapOf("regions" to fn.mission.regions.map(::region))

        // This is null when reuseFrom is absent or its path does not resolve, and it then becomes
        // an empty reuseScope below.
        val reuseSource = reuseFrom?.let { Reader.byPath(project, it) }

        // The spec holds one block named after soi, carrying the ordered functions and the state
        // machine. It also holds one simulation context with a single part "soi" typed by that
        // block and no connectors.
        return linkedMapOf<String, Any?>(
            "owner" to owner,
            "name" to owner.name,
            "inPlace" to true,
            "replace" to true,
            "reuseSignals" to true,
            "traceFunctions" to false,
            "reuseScope" to listOfNotNull(reuseSource),
            "blocks" to listOf(
                linkedMapOf<String, Any?>("name" to fn.soi, "functions" to functions, "stm" to stm),
            ),
            "contexts" to listOf(
                linkedMapOf<String, Any?>(
                    "name" to "${fn.soi} Simulation",
                    "parts" to listOf(mapOf("name" to "soi", "type" to fn.soi)),
                    "connectors" to emptyList<Any>(),
                ),
            ),
        )
    }

    private fun transition(t: TransitionSpec): LinkedHashMap<String, Any?> =
        linkedMapOf<String, Any?>("from" to t.from, "to" to t.to)
            .also { tm ->
                if (t.on.isNotEmpty()) tm["on"] = if (t.on.size == 1) t.on[0] else t.on
                t.effect?.let { tm["effect"] = it }
            }

    /**
     * Optional keys appear only when set. Nested regions recurse through region, so composite
     * states can be any depth.
     */
    private fun state(s: StateSpec): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>("name" to s.name)
        s.doFn?.let { m["do"] = it }
        s.entry?.let { m["entry"] = it }
        s.exit?.let { m["exit"] = it }
        if (s.regions.isNotEmpty()) m["regions"] = s.regions.map(::region)
        return m
    }

    private fun region(r: RegionSpec): Map<String, Any?> {
        val m = linkedMapOf<String, Any?>(
            "initial" to r.initial,
            "states" to r.states.map(::state),
            "transitions" to r.transitions.map(::transition),
        )
        // An unnamed region gets no "name" key at all.
        r.name?.let { m["name"] = it }
        return m
    }

    // ---- execution --------------------------------------------------------

    fun apply(fn: FunctionalModel): Map<String, Any?> {
        // This one list collects warnings from spec and from the links session, and it is returned
        // to the caller.
        val warnings = mutableListOf<String>()
        // The package session must run first, because spec places the resulting Package object in
        // the "owner" field.
        val owner = McpListenerPause.run {
            SessionManager.getInstance().callInsideSession(project, "MCP:arch:functional:package") {
                ensurePath(into)
            }
        }!!
        val spec = spec(fn, owner, warnings)
        val built = McpListenerPause.run { LogicalArchitectureBuilder.build(spec, project) }

        // liens Satisfaire + Tracer et marques kind, dans une session dediee.
        val links = mutableListOf<String>()
        McpListenerPause.run {
            SessionManager.getInstance().callInsideSession(project, "MCP:arch:functional:links") {
                // The package is looked up again by path after the build, rather than reusing
                // `owner`.
                val home = Reader.byPath(project, into) as Package
                // Only activities owned directly by a Package count as functions. Keying by name
                // means that, of two activities with the same name, the later one wins.
                val activities = Reader.descendants(home).filterIsInstance<Activity>()
                    .filter { it.owner is Package }.associateBy { it.name }

                fn.satisfies.forEach { sat ->
                    val f = activities[sat.by]
                    // The requirement is searched only when the function exists, so a missing
                    // function reports just the function warning.
                    val c = f?.let { Links.requirement(project, sat.requirement) }
                    when {
                        f == null -> warnings += "satisfy: no function '${sat.by}'"
                        c == null -> warnings += "satisfy: no requirement ${sat.requirement}"
                        else -> {
                            Links.link(project, "Satisfy", f, c, home, warnings)
                            links += "${sat.by} «satisfy» ${sat.requirement}"
                        }
                    }
                }

                // messages de la source de reutilisation (vide si reuseFrom absent ou introuvable).
                val messages = (reuseFrom?.let { Reader.byPath(project, it) }?.let { Reader.descendants(it) }
                    ?: emptySequence()).filterIsInstance<Message>().toList()

                // kind sur chaque activite fonction, et Trace vers le message nomme par tracesTo.
                fn.functions.forEach { spec -> activities[spec.name]?.let { f ->
                    Links.mark(f, "kind", spec.kind.name.lowercase())
                    // The first message with a matching name gets the Trace link. If no message
                    // matches, nothing is linked and no warning is added.
                    spec.tracesTo?.let { name ->
                        messages.firstOrNull { it.name == name }?.let { m ->
                            Links.link(project, "Trace", f, m, home, warnings)
                            links += "${spec.name} «trace» message $name"
                        }
                    }
                } }

                // marque kind=internal sur les signaux internes presents dans le paquet.
                fn.signals.filter { it.kind == SignalKind.INTERNAL }.forEach { s ->
                    Reader.descendants(home).filterIsInstance<Signal>().firstOrNull { it.name == s.signal }
                        ?.let { Links.mark(it, "kind", "internal") }
                }
            }
        }
        // "built" is the builder's result, "links" lists the links created, and "warnings" holds
        // every warning from both phases.
        return linkedMapOf("built" to built, "links" to links, "warnings" to warnings)
    }

    /** Chemin "A::B::C" → package cree en imbrication (idempotent : reutilise l'existant). */
    private fun ensurePath(path: String): Package {
        // Without a primary model this fails at once, before any package is created.
        val model = project.primaryModel ?: error("no model")
        var parent: Element = model
        // Segments are trimmed and empty ones dropped, so "A:: B ::::C" walks A, B, C.
        path.split("::").map { it.trim() }.filter { it.isNotEmpty() }.forEach { seg ->
            val existing = parent.ownedElement.filterIsInstance<Package>().firstOrNull { it.name == seg }
            // The first child package with this name is reused, and a new one is created only when
            // none exists, so repeated calls build no duplicates.
            parent = existing ?: SysMLFactory.getInstance().createPackage(seg, parent)
        }
        return parent as Package
    }
}
