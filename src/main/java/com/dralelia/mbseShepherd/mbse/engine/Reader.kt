/*
 * Turns MagicDraw UML elements into the engine's plain specs: state machines, functions, ports and
 * signal lists. The addressing helpers find elements by a "::" path or by breadth-first walks that
 * start at the project's primary model. The structure helpers convert a block's
 * classifier-behaviour state machine one region at a time. The behaviour helpers gather the
 * activities that states and transitions run, then follow their call actions. functional and
 * component combine these for a system of interest or a block, and context reads a block's parts,
 * connectors and port signals; the object keeps no state between calls.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.Accept
import com.dralelia.mbse.core.Action
import com.dralelia.mbse.core.Call
import com.dralelia.mbse.core.Component
import com.dralelia.mbse.core.ContextSpec
import com.dralelia.mbse.core.FunctionKind
import com.dralelia.mbse.core.FunctionSpec
import com.dralelia.mbse.core.FunctionalModel
import com.dralelia.mbse.core.MissionSignal
import com.dralelia.mbse.core.PartSpec
import com.dralelia.mbse.core.PortSpec
import com.dralelia.mbse.core.RegionSpec
import com.dralelia.mbse.core.Satisfy
import com.dralelia.mbse.core.SendOn
import com.dralelia.mbse.core.SendSelf
import com.dralelia.mbse.core.SignalKind
import com.dralelia.mbse.core.StateMachineSpec
import com.dralelia.mbse.core.StateSpec
import com.dralelia.mbse.core.TransitionSpec
import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine

/**
 * Reads MagicDraw model elements into engine data.
 */
object Reader {

    // ---- addressing ----------------------------------------------------

    fun byPath(project: Project, path: String): Element? {
        // Returns null when the project has no primary model. An empty or separator-only path
        // returns the model itself, because no segment survives the filter.
        var cursor: Element = project.primaryModel ?: return null
        // Segments are trimmed, so "A :: B" matches "A::B". Each segment moves down one level of
        // ownership.
        for (part in path.split("::").map { it.trim() }.filter { it.isNotEmpty() }) {
            // Only direct children are searched, and the first whose name equals the segment wins.
            // Duplicate names therefore resolve to the earlier owned element, and a miss at any
            // level returns null.
            cursor = cursor.ownedElement.firstOrNull {
                (it as? NamedElement)?.name == part
            } ?: return null
        }
        return cursor
    }

    /** Breadth-first walk of every owned element. */
    fun all(project: Project): Sequence<Element> = sequence {
        // The sequence is lazy: elements are produced only as the caller pulls them, so a
        // firstOrNull over it stops the walk early.
        val root = project.primaryModel ?: return@sequence
        val pending = ArrayDeque<Element>(listOf(root))
        while (pending.isNotEmpty()) {
            val e = pending.removeFirst()
            yield(e)
            // Children are appended behind the current level, which gives breadth-first order with
            // the model yielded first.
            pending.addAll(e.ownedElement)
        }
    }

    /**
     * When under is given, under itself and everything below it are searched; otherwise the whole
     * project is. The first breadth-first match wins, so a shallower block shadows a deeper one
     * with the same name.
     */
    fun blockNamed(project: Project, name: String, under: Element? = null): Class? =
        (if (under != null) sequenceOf(under) + descendants(under) else all(project))
            .filterIsInstance<Class>()
            // Behaviors are Classes too; skip them
            .firstOrNull { it.name == name && it !is Behavior }

    /** Breadth-first walk of everything owned below root. */
    fun descendants(root: Element): Sequence<Element> = sequence {
        // Starts from the root's children, so unlike all the root itself is never yielded.
        val pending = ArrayDeque<Element>(root.ownedElement)
        while (pending.isNotEmpty()) {
            val e = pending.removeFirst()
            yield(e)
            pending.addAll(e.ownedElement)
        }
    }

    // ---- structure -----------------------------------------------------

    fun stateMachine(block: Class): StateMachine? = block.classifierBehavior as? StateMachine

    /**
     * A null machine gives a spec with no regions rather than null.
     */
    fun stm(sm: StateMachine?): StateMachineSpec =
        StateMachineSpec(sm?.region.orEmpty().map { region(it) })

    /**
     * Called again for each state's regions, so composite states become nested RegionSpecs.
     */
    private fun region(r: Region): RegionSpec {
        val states = r.subvertex.filterIsInstance<State>()
        // The initial name is the named target of the first outgoing transition of the first
        // initial pseudostate. It is the empty string when any link in that chain is missing.
        val initial = r.subvertex.filterIsInstance<Pseudostate>()
            .firstOrNull { it.kind == PseudostateKindEnum.INITIAL }
            ?.outgoing?.firstOrNull()?.target?.name
            .orEmpty()
        // Blank region names become null. Only State-to-State transitions are kept, so transitions
        // that touch pseudostates are dropped. Triggers whose events are not signal events add no
        // name, and the port is the first port found across all triggers.
        return RegionSpec(
            name = r.name?.takeIf { it.isNotBlank() },
            initial = initial,
            states = states.map { s ->
                StateSpec(
                    name = s.name,
                    doFn = functionName(s.doActivity),
                    entry = functionName(s.entry),
                    exit = functionName(s.exit),
                    regions = s.region.map { region(it) },
                    refines = refinesOf(s)
                )
            },
            transitions = r.transition
                .filter { it.source is State && it.target is State }
                .map { t -> TransitionSpec(
                    t.source.name, t.target.name,
                    t.trigger.mapNotNull { signalOf(it)?.name },
                    t.trigger.flatMap { it.port }.firstOrNull()?.name,
                    functionName(t.effect))
                }
        )
    }

    /**
     * Null for any trigger whose event is not a SignalEvent.
     */
    fun signalOf(trigger: Trigger): Signal? =
        (trigger.event as? SignalEvent)?.signal

    /** Unwraps an Activity outside a package whose body is a single
     *  CallBehaviorAction: the function is what the body calls. */
    fun functionName(b: Behavior?): String? {
        // Example: an activity owned by a State whose only CallBehaviorAction calls "Heat" reports
        // "Heat". If that call has no behaviour, the activity's own name is used instead.
        if (b == null) return null
        val body = (b as? Activity)?.node?.filterIsInstance<CallBehaviorAction>()
        // Only CallBehaviorAction nodes are counted, so other node kinds do not stop the
        // unwrapping. Package-owned activities, and activities with zero or several calls, keep
        // their own name.
        return if (b is Activity && body != null && body.size == 1 && b.owner !is Package)
            body[0].behavior?.name ?: b.name
        else b.name
    }

    /**
     * Takes the first State or Activity supplier across all client dependencies and skips other
     * kinds of supplier. Returns null when none fits.
     */
    fun refinesOf(e: NamedElement): String? =
        e.clientDependency.flatMap { it.supplier }
            .filterIsInstance<NamedElement>()
            .firstOrNull { it is State || it is Activity }
            ?.name

    // ---- behaviours ----------------------------------------------------

    /** The functions reachable from roots, following calls, with the same
     *  unwrapping functionName() uses. */
    fun functions(roots: Collection<Behavior>, logical: Boolean): List<FunctionSpec> {
        // Keyed by activity name in insertion order, so results follow discovery order. Distinct
        // activities that share a name collapse into the first one found.
        val out = LinkedHashMap<String, Activity>()
        fun visit(b: Behavior?) {
            val a = b as? Activity ?: return
            val name = a.name ?: return
            // putIfAbsent returns the existing value, so a name already seen stops the recursion;
            // this also ends cycles of activities that call each other.
            if (out.putIfAbsent(name, a) != null) return
            for (n in a.node.filterIsInstance<CallBehaviorAction>()) visit(n.behavior)
        }
        // Repeated roots are harmless because out already absorbs repeated names.
        for (root in roots) {
            val body = (root as? Activity)?.node?.filterIsInstance<CallBehaviorAction>()
            if (root is Activity && body != null && body.size == 1 && root.owner !is Package)
                // A wrapper activity is skipped and only the behaviour it calls is visited, which
                // matches the naming used by functionName.
                visit(body[0].behavior)
            else if (root.owner is Package || !body.isNullOrEmpty())
                // Any other root is visited only when it is package-owned or makes at least one
                // call. A non-package activity with no calls is left out, and a non-Activity root
                // is dropped by the cast in visit.
                visit(root)
        }
        // The kind mark is matched against FunctionKind names ignoring case, falling back to
        // SERVICE when it is absent or unmatched. The logical flag chooses between filling refines
        // and filling tracesTo.
        return out.values.map { a ->
            FunctionSpec(a.name,
                kind = Links.marked(a, "kind")
                    ?.let { k -> FunctionKind.values().firstOrNull { it.name.equals(k, true) } }
                    ?: FunctionKind.SERVICE,
                body = actions(a),
                tracesTo = if (logical) null else Links.suppliers(a, "Trace").firstOrNull(),
                refines = if (logical) refinesOf(a) else null)
        }
    }

    /**
     * Nodes of other kinds, and nodes whose behaviour, signal or trigger gives no name, are
     * dropped. body therefore holds only calls, sends and accepts, in node order.
     */
    private fun actions(a: Activity): List<Action> =
        a.node.mapNotNull { n: ActivityNode -> when (n) {
            is CallBehaviorAction -> n.behavior?.name?.let { Call(it) }
            is SendSignalAction -> n.signal?.name?.let {
                // A send on a named port becomes SendOn, and a send with no port becomes SendSelf,
                // which functional counts as internal.
                n.onPort?.name?.let { p -> SendOn(it, p) } ?: SendSelf(it) }
            is AcceptEventAction -> n.trigger.firstNotNullOfOrNull { signalOf(it) }?.name?.let { Accept(it) }
            else -> null }}

    /**
     * Keeps traversal order and repeats a behaviour each time a state or transition uses it.
     */
    private fun behaviours(sm: StateMachine?): List<Behavior> {
        val out = ArrayList<Behavior>()
        fun visit(r: Region) {
            r.subvertex.filterIsInstance<State>().forEach { s ->
                listOfNotNull(s.doActivity, s.entry, s.exit).forEach(out::add)
                s.region.forEach(::visit)
            }
            r.transition.mapNotNull { it.effect }.forEach(out::add)
        }
        // A null machine yields an empty list.
        sm?.region.orEmpty().forEach(::visit)
        return out
    }

    // ---- the two layers ------------------------------------------------

    /** The state machine's behaviours plus the package-owned activities
     *  found under scope. */
    fun functional(soi: Class, scope: Element? = null): FunctionalModel {
        val sm = stateMachine(soi)
        val stm = stm(sm)
        // Only activities owned directly by a package somewhere under scope are included; with no
        // scope there are none.
        val filed = scope?.let { s ->
            descendants(s).filterIsInstance<Activity>().filter { it.owner is Package }.toList()
        }.orEmpty()
        // With logical = false, each FunctionSpec carries tracesTo rather than refines.
        val functions = functions(behaviours(sm) + filed, logical = false)

        // A signal is internal when some function sends it to itself or
        // the model marks it internal; otherwise it is external.
        val consumed = stm.allTransitions().flatMap { it.on }.toSet()
        // consumed holds the signal names on the machine's transitions, and sent holds every
        // signal a function sends to itself.
        val sent = functions.flatMap { it.body.filterIsInstance<SendSelf>().map { s -> s.signal } }.toSet()
        // The scan falls back to soi when scope is null. The "kind" mark must equal "internal"
        // exactly, with case counted, unlike the FunctionKind lookup.
        val internal = (descendants(scope ?: soi).filterIsInstance<Signal>()
            .filter { Links.marked(it, "kind") == "internal" }
            .mapNotNull { it.name }.toSet())
        // Only consumed or self-sent signals are listed, so an internal-marked signal that is
        // neither is left out. Example: consumed {Start, Tick} and sent {Tick} give Start as
        // EXTERNAL and Tick as INTERNAL.
        val signals = (consumed + sent).map {
            MissionSignal(it, if (it in sent || it in internal) SignalKind.INTERNAL
                              else SignalKind.EXTERNAL)
        }
        // distinct removes repeats when an activity is both filed and used by the machine.
        val satisfies = (filed + behaviours(sm)).filterIsInstance<Activity>()
            .flatMap { f -> Links.suppliers(f, "Satisfy").map { Satisfy(it, f.name) } }
            .distinct()
        return FunctionalModel(soi.name, signals, stm, functions, satisfies)
    }

    fun component(block: Class): Component {
        val sm = stateMachine(block)
        // Port directions come from the flow properties of each port's
        // interface block: the first list holds what may arrive, the
        // second what may depart.
        val ports = block.ownedElement.filterIsInstance<Port>().map { port ->
            val flows = SignalPortCreator.flowPropertiesBySignal(
                SignalPortCreator.interfaceBlockOf(port))
            // Flows that are not OUT count as arriving and flows that are not IN count as
            // departing, so a flow with any other direction appears in both lists.
            PortSpec(
                port.name,
                flows.filterValues { SignalPortCreator.directionOf(it) != SignalDirection.OUT }.keys.map { it.name },
                flows.filterValues { SignalPortCreator.directionOf(it) != SignalDirection.IN }.keys.map { it.name })
        }
        // With logical = true, functions carry refines instead of tracesTo.
        return Component(block.name, ports, stm(sm),
            functions(behaviours(sm), logical = true),
            satisfies = Links.suppliers(block, "Satisfy"))
    }

    /**
     * Parts skip ports and attributes whose type is not a Class. Each link end reads "part.role"
     * or just the role, and a missing end becomes "?".
     */
    fun context(block: Class): ContextSpec =
        ContextSpec(block.name,
            parts = block.ownedAttribute.filter { it !is Port && it.type is Class }
                .map { PartSpec(it.name.orEmpty(), it.type.name) },
            connectors = block.ownedConnector.map { c ->
                val ends = c.end.map { e ->
                    listOfNotNull(e.partWithPort?.let {
                        // An unnamed or blank part is shown by its type name. Example: port p on
                        // an unnamed part typed Motor reads ":Motor.p".
                        it.name?.takeIf { n -> n.isNotBlank() } ?: ":${it.type?.name}" }, e.role?.name)
                        .joinToString(".")
                }
                (ends.getOrNull(0) ?: "?") to (ends.getOrNull(1) ?: "?")
            },
            autoConnect = false,
            boundary = block.ownedElement.filterIsInstance<Port>()
                .flatMap { SignalPortCreator.flowPropertiesBySignal(
                    SignalPortCreator.interfaceBlockOf(it)).keys.mapNotNull { s -> s.name } }.distinct())

    /** Every signal name in the model. */
    fun signalNames(project: Project): Set<String> =
        all(project).filterIsInstance<Signal>().mapNotNull { it.name }.toSet()
}
