/*
 * Turns MCP calls of the behavior category into model edits: call normalizes the operation name,
 * answers describe directly, and otherwise wraps the single options map in a per-call Ctx whose
 * dispatch routes to one builder method. Builders resolve references through need (element ids or
 * {elementId} only) or through optional and named (which also accept unique names), create
 * elements with the shared factory, and return small id/name/type maps. State machine builders
 * share regionOf to find or create a default region, while activity builders share node, flow and
 * sequence to create nodes and chain them. Helpers read the options map directly, so every key
 * lookup refers to the top-level call arguments.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityEdge
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.TimeEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdsimpletime.TimeExpression
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * Fine-grained write operations on state machines and activities for the `behavior` MCP category:
 * each operation is one primitive run in one undoable session, and references are model elements
 * ({elementId}) or, for some kinds, plain names.
 */
object BehaviorMcpProvider : McpCategoryProvider {

    /**
     * Category key under which these operations are exposed; call receives only the operation part
     * of the name.
     */
    override val category = "behavior"

    /**
     * Short summary shown to clients listing each operation with its option keys; the detailed
     * format is the DESCRIBE text returned by the describe operation.
     */
    override val description = "Fine-grained write operations on state machines and activities " +
            "(one undoable session per call, options object as single arg; references are {elementId}, " +
            "or a name for Signal/Activity/Port). Call behavior/describe for the full format. " +
            "STM: addStateMachine{owner}, addState{in,name,entry?,do?,exit?,final?}, addRegion{state,name?}, " +
            "addPseudostate{in,kind,name?}, addTransition{from,to,on?,guard?,effect?,name?}, " +
            "addTrigger{transition,signal}, setBehavior{target,kind,activity}. " +
            "Activity: addActivity{owner,name,steps?}, addNode{activity,kind,...}, addFlow{from,to,guard?,object?}, " +
            "addSequence{activity,steps}. Signal: addSignal{owner,name}. " +
            "Then diagram/create + diagram/present to draw."

    /**
     * Full reference text returned as-is by describe; trimIndent strips the common leading
     * indentation, so the two less-indented entries keep their own offset.
     */
    private val DESCRIBE = """
      Category 'behavior': fine-grained, undoable writes on state machines and activities. Every call takes ONE options object.
      References: {elementId:"..."}; a Signal, Activity (call) or Port (send.port, with {block}) may be a plain name.

      Signals
        addSignal {owner, name, parent?}                -> parent = the Signal it specializes
      State machines
        addStateMachine {owner:Block, name?}            -> classifier behavior of the block + its default region (reused if present)
        addState {in, name, entry?, do?, exit?, final?} -> in = Region | StateMachine | State | Block; entry/do/exit = Activity; final:true = FinalState
        addRegion {state, name?}                        -> extra region (orthogonal state)
        addPseudostate {in, kind, name?}                -> kind: initial|choice|junction|fork|join|history|deepHistory|entryPoint|exitPoint|terminate
        addTransition {from, to, on?, after?, guard?, effect?, name?, in?}
                                                        -> on = Signal or [Signal] (signal triggers), guard = text, effect = Activity
        addTrigger {transition, signal}                 -> one more signal trigger
setAfter {transition, after}                    -> changes the delay of a time trigger, "20s"
        setBehavior {target, kind, activity?}           -> State: entry|do|exit, Transition: effect; no activity = clear
      Activities
        addActivity {owner, name, steps?}               -> Activity (+ initial -> steps -> final when steps given)
        addNode {activity, kind, name?, signal?, port?, behavior?, block?}
                                                        -> kind: initial|final|flowFinal|merge|decision|fork|join|send|accept|call|opaque
                                                           send: signal (+ port = On Port); accept: signal; call: behavior = Activity
        addFlow {from, to, guard?, object?, name?}      -> ControlFlow (ObjectFlow with object:true), guard = text
        addSequence {activity, steps, after?, initial?, final?}
                                                        -> steps chained by control flows; step = {send:Signal, port?} | {accept:Signal} |
                                                           {call:Activity} | {opaque:text} | {decision:true} | {merge:true} | {fork:true} | {join:true},
                                                           each with optional name; initial node added unless after is given or initial:false,
                                                           final node unless final:false
addClassifiedChoice {activity, after?, signals, cases:[{is:Signal, send:Signal}]}
                                                -> a decision without simulation pop-up, on the type of the signal received (the pattern of
                                                   Load Flight Plan): wait for one of signals, send to self per case, wait again otherwise
      Results are {id,name,type}; addSequence/addActivity return the created nodes in order (use their ids with addFlow for branches/loops).
      Draw with diagram/create then diagram/present (STM or activity), then diagram/layout. Check with analysis/signalFlowCheck.
    """.trimIndent()

    /**
     * Operation names in their public spelling; dispatch matches the lowercased form, and this
     * list also builds the unknown-operation message.
     */
    override fun list() = listOf("describe", "addSignal", "addStateMachine", "addState", "addRegion", "addPseudostate",
        "addTransition", "addTrigger", "setBehavior", "addActivity", "addNode", "addFlow", "addSequence",
        "addClassifiedChoice", "setAfter")

    /**
     * Entry point for every behavior call: only the first argument is read, and it must be a Map,
     * so extra arguments are ignored and a non-map first argument fails.
     */
    override fun call(name: String, args: Array<out Any>): Any? {
        // Trimming and lowercasing makes " AddState" and "addstate" select the same branch in
        // dispatch.
        val op = name.trim().lowercase()
        // describe is answered before the project check, so it works with no project open and
        // needs no options object.
        if (op == "describe") return DESCRIBE
        // Fails fast when there is no open project, since every other operation resolves ids and
        // names against it.
        val project = OMFUtils.getProject() ?: error("No project is open")
        val options = args.firstOrNull() as? Map<*, *>
            ?: throw IllegalArgumentException("$name requires an options object (see behavior/describe)")
        // A fresh Ctx is built per call so the options map and project are bound once, then
        // dispatch runs in its own session inside McpListenerPause.run and its result is returned
        // unchanged.
        return McpListenerPause.run { BehaviorMcpCall(project, name, options, op)() }
    }

    /**
     * Holds one call's project and options; all builders and helpers are members so they can read
     * o without passing it around.
     */
    internal class Ctx(val project: Project, val o: Map<*, *>) {
        /**
         * Factory shared by every builder to create model element instances.
         */
        val ef = SysMLFactory.getInstance().getMagicDrawFactory()

        /**
         * Keys are the lowercased operation names produced by call; any other value raises an
         * error that lists the supported operations.
         */
        fun dispatch(op: String): Any? = when (op) {
            "addsignal" -> addSignal()
            "addstatemachine" -> addStateMachine()
            "addstate" -> addState()
            "addregion" -> addRegion()
            "addpseudostate" -> addPseudostate()
            "addtransition" -> addTransition()
            "addtrigger" -> addTrigger()
            "setbehavior" -> setBehavior()
            "addactivity" -> addActivity()
            "addnode" -> addNode()
            "addflow" -> addFlow()
            "addsequence" -> addSequence()
            "addclassifiedchoice" -> addClassifiedChoice()
            "setafter" -> setAfter()
            else -> throw IllegalArgumentException("Unknown behavior operation: $op (available: ${list().joinToString()})")
        }

        // ---- StateMachines ----

        private fun addSignal(): Map<String, Any?> {
            // Owner is resolved with need, so it must be an element id or {elementId}, not a name.
            val owner = need<Element>("owner")
            val signal = ef.createSignalInstance()
            // The name is required; a missing or blank value fails after the signal instance has
            // already been created.
            signal.name = text("name") ?: throw IllegalArgumentException("addSignal requires name")
            signal.owner = owner
            // parent may be given by id or by unique name; the generalization is owned by the new
            // signal and points from it (specific) to the parent (general).
            optional<Signal>("parent")?.let { parent ->
                val g = ef.createGeneralizationInstance()
                g.general = parent
                g.specific = signal
                g.owner = signal
            }
            return info(signal)
        }

        private fun addStateMachine(): Map<String, Any?> {
            // The block must be given by id and must resolve to a Class, otherwise need reports
            // the actual type.
            val block = need<Class>("owner")
            // a block owns exactly ONE classifier behavior, so states go in ITS default region:
            // the same machine (and its one region) is reused rather than replaced
            (block.classifierBehavior as? StateMachine)?.let { existing ->
                return mapOf("stateMachine" to info(existing), "region" to info(regionOf(existing)), "created" to false)
            }
            // Reached only when the block has no state machine as classifier behavior; the new
            // machine is owned by the block and becomes its classifier behavior.
            val machine = ef.createStateMachineInstance()
            // Without a name option the machine takes the block's name; when an existing machine
            // is reused, the name option is ignored entirely.
            machine.name = text("name") ?: block.name
            machine.owner = block
            block.classifierBehavior = machine
            // regionOf creates the default region on first use, so the returned region always
            // exists; created=true distinguishes this from the reuse path.
            return mapOf("stateMachine" to info(machine), "region" to info(regionOf(machine)), "created" to true)
        }

        private fun addState(): Map<String, Any?> {
            // in is resolved by id only and passed to regionOf, so a Block, StateMachine or State
            // gets a default region (and a Block even a state machine) created on demand.
            val region = regionOf(need("in"))
            val name = text("name") ?: throw IllegalArgumentException("addState requires name")
            // final:true (boolean or the string "true") creates a FinalState instead of a plain
            // State.
            val vertex: Vertex = if (flag("final")) ef.createFinalStateInstance() else ef.createStateInstance()
            vertex.name = name
            // The vertex is added to the region's subvertex collection, which is what places it in
            // the machine.
            region.subvertex.add(vertex)
            // entry/do/exit are applied only for plain states; for a final state these options are
            // ignored. Each accepts an id or a unique Behavior name.
            if (vertex is State) {
                optional<Behavior>("entry")?.let { vertex.entry = it }
                optional<Behavior>("do")?.let { vertex.doActivity = it }
                optional<Behavior>("exit")?.let { vertex.`exit` = it }
            }
            return info(vertex)
        }

        private fun addRegion(): Map<String, Any?> {
            // A region is added to this state directly, next to any existing one, giving an
            // orthogonal state.
            val state = need<State>("state")
            val region = ef.createRegionInstance()
            // Without a name option the region is left unnamed.
            text("name")?.let { region.name = it }
            // Appending to the state's region list keeps any earlier regions, so regionOf will
            // still return the first one as the default.
            state.region.add(region)
            return info(region)
        }

        private fun addPseudostate(): Map<String, Any?> {
            // Same container resolution as addState: a Block, StateMachine or State gets its
            // default region found or created.
            val region = regionOf(need("in"))
            // The kind defaults to initial and is normalized by lowercasing and removing
            // underscores and hyphens, so "Deep_History" and "deep-history" both become
            // "deephistory".
            val kind = when (val kindName = (text("kind") ?: "initial").lowercase().replace("_", "").replace("-", "")) {
                "initial" -> PseudostateKindEnum.INITIAL
                "choice" -> PseudostateKindEnum.CHOICE
                "junction" -> PseudostateKindEnum.JUNCTION
                "fork" -> PseudostateKindEnum.FORK
                "join" -> PseudostateKindEnum.JOIN
                "history", "shallowhistory" -> PseudostateKindEnum.SHALLOWHISTORY
                "deephistory" -> PseudostateKindEnum.DEEPHISTORY
                "entrypoint" -> PseudostateKindEnum.ENTRYPOINT
                "exitpoint" -> PseudostateKindEnum.EXITPOINT
                "terminate" -> PseudostateKindEnum.TERMINATE
                else -> throw IllegalArgumentException(
                    "Unknown pseudostate kind '$kindName' (initial, choice, junction, fork, join, history, deepHistory, entryPoint, exitPoint, terminate)"
                )
            }
            // The pseudostate is created only after the kind is validated, so an unknown kind
            // leaves the model unchanged.
            val pseudostate = ef.createPseudostateInstance()
            pseudostate.kind = kind
            // Only initial pseudostates get a default name ("initial"); other kinds stay unnamed
            // unless a name is given.
            pseudostate.name = text("name") ?: if (kind == PseudostateKindEnum.INITIAL) "initial" else null
            region.subvertex.add(pseudostate)
            return info(pseudostate)
        }

        private fun addTransition(): Map<String, Any?> {
            // Both ends must be given by id and be vertices (states or pseudostates).
            val source = need<Vertex>("from")
            val target = need<Vertex>("to")
            // The owning region is the in option (id or unique name) or else the source's
            // container; a source with no container fails here.
            val region = optional<Region>("in") ?: source.container
                ?: throw IllegalArgumentException("'${source.name}' is not in a region")
            // Creation of the transition itself is delegated to SysMLFactory with the region, ends
            // and optional name.
            val transition = SysMLFactory.getInstance().createTransition(region, source, target, text("name"))
            // on may be one signal or a list; each entry adds one signal trigger, and a missing on
            // adds none.
            for (signal in signals("on")) SysMLFactory.getInstance().addSignalTrigger(transition, signal)
            // after accepts any non-blank value; it is stored verbatim as a literal string, not
            // parsed.
            text("after")?.let { duration ->
                // a relative time trigger (UML TimeEvent) whose delay is a literal string, e.g. "20s"
                val event = ef.createTimeEventInstance()
                // The time event is placed in the nearest enclosing package of the region, falling
                // back to the primary model.
                event.owner = nearestPackage(region)
                event.isRelative = true
                val timeExpr = ef.createTimeExpressionInstance()
                timeExpr.expr = ef.createLiteralStringInstance().apply { value = duration }
                event.`when` = timeExpr
                // The trigger wrapping the time event is appended to the transition's triggers,
                // alongside any signal triggers added above.
                ef.createTriggerInstance().apply { this.event = event; transition.trigger.add(this) }
            }
            // The guard text becomes the body of an OpaqueExpression inside a Constraint owned by
            // the transition.
            text("guard")?.let { guard ->
                val c = ef.createConstraintInstance()
                c.owner = transition
                c.specification = ef.createOpaqueExpressionInstance().apply { body.add(guard) }
                transition.guard = c
            }
            // effect accepts an id or a unique Behavior name; without it the transition has no
            // effect.
            optional<Behavior>("effect")?.let { transition.effect = it }
            return info(transition)
        }

        private fun addTrigger(): Map<String, Any?> {
            // The transition must be given by id; the signal may be an id, {elementId} or a unique
            // name.
            val transition = need<Transition>("transition")
            val signal = signal(o["signal"] ?: throw IllegalArgumentException("addTrigger requires signal"))
            SysMLFactory.getInstance().addSignalTrigger(transition, signal)
            // Returns the trigger count after adding, so a transition that had one signal trigger
            // reports 2.
            return mapOf("transition" to info(transition), "triggers" to transition.trigger.size)
        }

        /**
         * Only an existing time trigger is edited; this never creates one.
         */
        private fun setAfter(): Map<String, Any?> {
            val transition = need<Transition>("transition")
            // When a transition has several triggers, the first one whose event is a TimeEvent is
            // chosen.
            val event = transition.trigger.mapNotNull { it.event as? TimeEvent }.firstOrNull()
            // Fails when no time event exists or its when is not a TimeExpression.
            val expr = event?.`when`
                ?: throw IllegalArgumentException("setAfter: this transition has no time trigger")
            // The expression is replaced by a new literal string rather than edited in place.
            expr.expr = ef.createLiteralStringInstance().apply {
                // If after is missing or blank the call fails, and the model is left unchanged.
                value = text("after") ?: throw IllegalArgumentException("setAfter requires after")
            }
            return info(transition)
        }

        private fun setBehavior(): Map<String, Any?> {
            // Target must be given by id; it is checked against State or Transition in the when
            // below.
            val target = need<Element>("target")
            val activity = optional<Behavior>("activity")   // null = clear
            // kind is required and lowercased, so "Entry" and "DoActivity" are accepted.
            val kind = (text("kind") ?: throw IllegalArgumentException("setBehavior requires kind")).lowercase()
            // Each branch requires both the right target type and kind; for example a Transition
            // with kind "entry" falls to the error branch.
            when {
                // Assigning a null activity clears the slot, which is how clearing is requested.
                target is State && kind == "entry" -> target.entry = activity
                target is State && (kind == "do" || kind == "doactivity") -> target.doActivity = activity
                target is State && kind == "exit" -> target.`exit` = activity
                target is Transition && kind == "effect" -> target.effect = activity
                else -> throw IllegalArgumentException("setBehavior: kind '$kind' does not apply to ${target.humanType} (State: entry|do|exit, Transition: effect)")
            }
            // Returns the target, not the behavior, so the caller sees which element was changed.
            return info(target)
        }

        /** Resolves a container (Region | StateMachine | State | Block) to its default region, creating what is missing. */
        private fun regionOf(element: Element): Region = when (element) {
            is Region -> element
            is StateMachine -> element.region.firstOrNull() ?: ef.createRegionInstance().also { element.region.add(it) }
            is State -> element.region.firstOrNull() ?: ef.createRegionInstance().also { element.region.add(it) }
            is Class -> {
                // find or create the block's classifier behavior, then its default region
                val machine = element.classifierBehavior as? StateMachine ?: ef.createStateMachineInstance().also {
                    // A state machine created here is named after the block and owned by it,
                    // mirroring addStateMachine.
                    it.name = element.name
                    it.owner = element
                    element.classifierBehavior = it
                }
                // The recursion goes through the StateMachine branch, which adds a region if the
                // machine has none.
                regionOf(machine)
            }
            else -> throw IllegalArgumentException("${element.humanType} cannot hold states (use a Region, StateMachine, State or Block)")
        }

        // ---- Activities ----

        private fun addActivity(): Map<String, Any?> {
            // The activity is created before name and owner are validated, so a missing name or
            // owner fails after the instance exists.
            val activity = ef.createActivityInstance()
            activity.name = text("name") ?: throw IllegalArgumentException("addActivity requires name")
            // The owner must be an element id or {elementId}; names are not resolved here.
            activity.owner = need("owner")
            // With steps the activity is filled with initial, the steps and a final node, chained
            // in order; without steps it stays empty.
            val nodes = if (o["steps"] != null) sequence(activity, null, o["steps"], true, true) else emptyList()
            return mapOf("activity" to info(activity), "nodes" to nodes.map { info(it) })
        }

        private fun addNode(): Map<String, Any?> {
            // The activity must be given by id; the remaining options (name, signal, port,
            // behavior) are read by node from the same map.
            val activity = need<Activity>("activity")
            // kind is case-insensitive because node lowercases it.
            val kind = text("kind") ?: throw IllegalArgumentException("addNode requires kind")
            return info(node(activity, kind, o))
        }

        private fun addFlow(): Map<String, Any?> {
            // Both ends must be given by id and be activity nodes, which includes pins.
            val source = need<ActivityNode>("from")
            val target = need<ActivityNode>("to")
            // The edge is placed in the source's activity; a source outside any activity fails.
            val activity = source.activity ?: throw IllegalArgumentException("'${source.name}' is not in an activity")
            // object:true makes an ObjectFlow instead of a ControlFlow; guard and name are
            // optional.
            return info(flow(activity, source, target, text("guard"),
                flag("object"), text("name")))
        }

        private fun addSequence(): Map<String, Any?> {
            // The activity must be given by id; after may be an id or a unique node name.
            val activity = need<Activity>("activity")
            // With after, the first new step is linked from that existing node, extending a flow
            // instead of starting one.
            val after = optional<ActivityNode>("after")
            // An initial node is added only when after is absent and initial is not the Boolean
            // false; final is added unless final is the Boolean false.
            val nodes = sequence(
                activity, after, o["steps"],
                withInitial = after == null && o["initial"] != false, withFinal = o["final"] != false,
            )
            // nodes lists the created nodes in creation order, which callers use as ids for extra
            // flows.
            return mapOf("activity" to info(activity), "nodes" to nodes.map { info(it) })
        }

        /** Chains the steps with control flows, each node attached to the previous one. */
        private fun sequence(activity: Activity, after: ActivityNode?, steps: Any?,
                             withInitial: Boolean, withFinal: Boolean): List<ActivityNode> {
            // Collects new nodes in order; the after node is never included.
            val created = mutableListOf<ActivityNode>()
            // last holds the node the next one is chained from; it starts at after (or null) so
            // the first node gets no incoming flow when there is no after.
            var last = after
            // Every appended node gets a control flow from the previous one, so the steps form a
            // straight chain.
            fun append(node: ActivityNode) {
                last?.let { flow(activity, it, node, null, false, null) }
                created.add(node)
                last = node
            }
            // The initial node is created with an empty spec, so it has no name.
            if (withInitial) append(node(activity, "initial", emptyMap<String, Any?>()))
            // A steps value that is not a list is treated as no steps.
            for (step in (steps as? List<*>) ?: emptyList<Any>()) {
                val spec = step as? Map<*, *> ?: throw IllegalArgumentException("step must be an object: $step")
                // The first listed key with a non-null, non-false value picks the kind:
                // {send:"Ping", name:"s1"} becomes a send node, and {decision:true} a decision
                // node.
                val kind = listOf("send", "accept", "call", "opaque", "decision", "merge", "fork", "join", "final")
                    .firstOrNull { spec[it] != null && spec[it] != false }
                    ?: throw IllegalArgumentException("unknown step $spec")
                // The whole step map goes to node, so its name and signal or behavior keys apply
                // to the new node.
                append(node(activity, kind, spec))
            }
            // The final node is appended last, so it follows the last step in the chain.
            if (withFinal) append(node(activity, "final", emptyMap<String, Any?>()))
            return created
        }

        private fun node(activity: Activity, kind: String, spec: Map<*, *>): ActivityNode {
            // kind is lowercased, so "flowFinal" and "FlowFinal" both match, and "activityfinal"
            // is an alias for final.
            val node: ActivityNode = when (kind.lowercase()) {
                "initial" -> ef.createInitialNodeInstance()
                "final", "activityfinal" -> ef.createActivityFinalNodeInstance()
                "flowfinal" -> ef.createFlowFinalNodeInstance()
                "merge" -> ef.createMergeNodeInstance()
                "decision" -> ef.createDecisionNodeInstance()
                "fork" -> ef.createForkNodeInstance()
                "join" -> ef.createJoinNodeInstance()
                "send" -> ef.createSendSignalActionInstance().apply {
                    // The signal is the value under send or, when that is a boolean, the signal or
                    // behavior key; {send:true, signal:"Ping"} resolves "Ping".
                    val sig = signal(nodeArg(spec, kind) ?: throw IllegalArgumentException("send requires a signal"))
                    signal = sig
                    // The default name is "send " plus the signal name, replaced later if the spec
                    // has a non-blank name.
                    name = "send ${sig.name}"
                    // port is resolved against the activity; a name lookup uses the top-level
                    // block option, not the step map.
                    spec["port"]?.let { onPort = port(it, activity) }
                }
                "accept" -> ef.createAcceptEventActionInstance().apply {
                    // An accept node waits for one signal through a single trigger whose
                    // SignalEvent references it.
                    val sig = signal(nodeArg(spec, kind) ?: throw IllegalArgumentException("accept requires a signal"))
                    name = "accept ${sig.name}"
                    ef.createTriggerInstance().apply {
                        event = ef.createSignalEventInstance().apply {
                            signal = sig
                            // The signal event is owned by the nearest package around the
                            // activity, or by the primary model if there is none.
                            owner = nearestPackage(activity)
                        }
                        trigger.add(this)
                    }
                }
                "call" -> ef.createCallBehaviorActionInstance().apply {
                    // The called behavior may be an id or a unique Behavior name, and the node
                    // takes its name.
                    val behavior = named<Behavior>(nodeArg(spec, kind) ?: throw IllegalArgumentException("call requires an Activity"))
                    this.behavior = behavior
                    name = behavior.name
                }
                "opaque" -> ef.createOpaqueActionInstance().apply {
                    (spec["opaque"] as? String)?.let { name = it }
                }
                else -> throw IllegalArgumentException(
                    "Unknown node kind '$kind' (initial, final, flowFinal, merge, decision, fork, join, send, accept, call, opaque)"
                )
            }
            // The node is attached to the activity only after its kind-specific setup, so an
            // invalid kind or signal leaves no node in the activity.
            node.activity = activity
            (spec["name"] as? String)?.takeIf { it.isNotBlank() }?.let { node.name = it }
            return node
        }

        private fun flow(activity: Activity, source: ActivityNode, target: ActivityNode,
                         guard: String?, withObjects: Boolean, name: String?): Element {
            // Control flow unless withObjects, which sequence and addClassifiedChoice use for
            // data-carrying edges.
            val edge: ActivityEdge = if (withObjects) ef.createObjectFlowInstance() else ef.createControlFlowInstance()
            // The edge is owned by the given activity, not derived from the ends.
            edge.activity = activity
            edge.source = source
            edge.target = target
            name?.let { edge.name = it }
            // A null guard leaves the edge unguarded; addClassifiedChoice passes "true" and
            // "false" here to label decision branches.
            guard?.let { condition ->
                // the guard is an OpaqueExpression owned by the edge
                val expr = ef.createOpaqueExpressionInstance()
                expr.owner = edge
                expr.body.add(condition)
                edge.guard = expr
            }
            return edge
        }

        /**
         * A value that resolves as an element must be a Port; otherwise it is taken as a port
         * name.
         */
        private fun port(value: Any, activity: Activity): Port {
            element(value)?.let { return it as? Port ?: throw IllegalArgumentException("Not a Port: $value") }
            val name = value.toString()
            // The owning block comes from the top-level block option or else the activity's owner
            // when that is a Class.
            val block = optional<Class>("block") ?: activity.owner as? Class
                ?: throw IllegalArgumentException("port '$name' by name needs {block} (the Block owning the port)")
            // Only ports owned directly by that block with the exact name are candidates.
            val matches = block.ownedAttribute.filterIsInstance<Port>().filter { it.name == name }
            // Exactly one match is required; none or several fail with a not-found or ambiguous
            // message.
            return matches.singleOrNull()
                ?: throw IllegalArgumentException(
                    "port '$name' ${if (matches.isEmpty()) "not found" else "ambiguous"} on '${block.name}'"
                )
        }

        /**
         * Builds a receive-and-classify loop: a merge named wait, an accept for any of the
         * signals, then one type test per case that either sends its signal or loops back to wait.
         */
        private fun addClassifiedChoice(): Map<String, Any?> {
            // A decision without simulation pop-up, on the type of what was received:
            //   wait -> accept any of signals -> [cases] read-is-classified -> decision -> send
            val activity = need<Activity>("activity")
            // Without after, a new unnamed initial node becomes the entry point of the loop.
            val after = optional<ActivityNode>("after") ?: node(activity, "initial", emptyMap<String, Any?>())
            // Entries of cases that are not maps are dropped silently before the emptiness check.
            val cases = ((o["cases"] as? List<*>) ?: emptyList<Any>()).filterIsInstance<Map<*, *>>()
            if (cases.isEmpty()) throw IllegalArgumentException("addClassifiedChoice requires cases")
            // signals may be one reference or a list; each may be an id or a unique name.
            val receivedSignals = signals("signals")
            if (receivedSignals.isEmpty()) throw IllegalArgumentException("addClassifiedChoice requires signals")

            // The wait merge is where the start edge and every false branch come back, which
            // closes the loop.
            val wait = node(activity, "merge", mapOf("name" to "wait"))
            flow(activity, after, wait, null, false, null)
            // One accept action carries a trigger per signal, so any of them completes it.
            val accept = ef.createAcceptEventActionInstance().apply {
                name = "accept position"
                for (sig in receivedSignals) {
                    ef.createTriggerInstance().apply {
                        event = ef.createSignalEventInstance().apply {
                            signal = sig
                            owner = nearestPackage(activity)
                        }
                        trigger.add(this)
                    }
                }
            }
            accept.activity = activity
            // The received object is exposed on an output pin, which is the start of the object
            // flows into the type tests.
            val received = ef.createOutputPinInstance().apply { name = "received" }
            accept.result.add(received)
            flow(activity, wait, accept, null, false, null)

            // several cases share the received object through a fork, and their "false"
            // branches meet in a join before waiting again
            val source = if (cases.size > 1) {
                val fork = node(activity, "fork", emptyMap<String, Any?>())
                flow(activity, received, fork, null, true, null)
                fork
            } else received
            // With several cases the false branches meet in a join that flows back to wait; with
            // one case the false branch goes straight to wait.
            val rejoin = if (cases.size > 1) node(activity, "join", emptyMap<String, Any?>()) else wait
            if (rejoin !== wait) flow(activity, rejoin, wait, null, false, null)

            for (case in cases) {
                // Each case needs is (the type tested) and send (the signal to emit); either
                // missing fails after earlier cases were already built.
                val on = signal(case["is"] ?: throw IllegalArgumentException("case without 'is'"))
                // The type test reads the object on its input pin and puts a result on its output
                // pin, which the decision below consumes.
                val read = ef.createReadIsClassifiedObjectActionInstance().apply {
                    classifier = on
                    name = "is ${on.name}"
                    this.activity = activity
                    `object` = ef.createInputPinInstance().apply { name = "object" }
                    result = ef.createOutputPinInstance().apply { name = "result" }
                }
                // The object reaches the test through an object flow from the fork or the received
                // pin.
                flow(activity, source, read.`object`, null, true, null)
                val decision = node(activity, "decision", emptyMap<String, Any?>())
                flow(activity, read.result, decision, null, true, null)
                val sendTo = case["send"] ?: throw IllegalArgumentException("case without 'send'")
                // The send node is built through node with the send key, so sendTo may be an id or
                // a unique signal name.
                val send = node(activity, "send", mapOf("send" to sendTo))
                // The decision's true branch sends and ends that path, while the false branch goes
                // back toward wait.
                flow(activity, decision, send, "true", false, null)
                flow(activity, decision, rejoin, "false", false, null)
            }
            // Only the accept action is returned; the other created nodes are not reported.
            return info(accept)
        }

        // ---- Context helpers ----

        private inline fun <reified T : Element> need(key: String): T {
            // A key that is missing or null fails with "missing".
            val value = o[key] ?: throw IllegalArgumentException("missing '$key'")
            // Only ids, {elementId} maps or elements resolve here; a plain name fails as not
            // found.
            val resolved = element(value) ?: throw IllegalArgumentException("'$key': element not found: $value")
            // The cast is checked through the reified type, and a mismatch reports the actual
            // type.
            return resolved as? T
                ?: throw IllegalArgumentException("'$key': expected ${T::class.java.simpleName}, got ${resolved.humanType}")
        }

        private inline fun <reified T : Element> optional(key: String): T? {
            // Missing or null keys yield null, but a present value that cannot be resolved throws
            // instead of being ignored.
            val value = o[key] ?: return null
            return named<T>(value)
        }

        /** {elementId} or an element id, else a name that must be unique within the primary model. */
        private inline fun <reified T : Element> named(value: Any): T {
            // An id or {elementId} resolves first; a resolved element of the wrong type fails
            // rather than falling back to a name search.
            element(value)?.let { return it as? T
                ?: throw IllegalArgumentException("${it.humanType} is not a ${T::class.java.simpleName}: $value") }
            // Name lookup applies only to strings.
            val name = value as? String ?: throw IllegalArgumentException("Unresolved reference: $value")
            // Searches the primary model recursively for the type, then keeps only elements whose
            // name matches exactly.
            val found = Finder.byNameAllRecursively()
                .find(project.primaryModel, arrayOf<java.lang.Class<*>>(T::class.java), name)
                .filterIsInstance<T>().filter { (it as? NamedElement)?.name == name }
            // Exactly one match is required; for example two signals named "Ping" fail with
            // "ambiguous (2), pass {elementId}".
            return found.singleOrNull()
                ?: throw IllegalArgumentException(
                    "${T::class.java.simpleName} '$name' ${if (found.isEmpty()) "not found" else "ambiguous (${found.size}), pass {elementId}"}"
                )
        }

        /**
         * Signal references accept ids, {elementId} maps or unique names.
         */
        private fun signal(value: Any) = named<Signal>(value)

        /**
         * A string is tried as an element id, a map only through its elementId key, and any other
         * value type yields null.
         */
        private fun element(value: Any?): Element? = when (value) {
            is String -> project.getElementByID(value) as? Element
            is Map<*, *> -> (value["elementId"] as? String)?.let { project.getElementByID(it) as? Element }
            is Element -> value
            else -> null
        }

        /**
         * Any value is converted to text; a blank string counts as absent, so it does not override
         * defaults.
         */
        private fun text(key: String) = o[key]?.toString()?.takeIf { it.isNotBlank() }
        /**
         * True for the Boolean true or any casing of the string "true"; anything else, including
         * 1, is false.
         */
        private fun flag(key: String) = o[key] == true || o[key]?.toString()?.equals("true", true) == true

        private fun signals(key: String): List<Signal> {
            // A missing key gives an empty list, which callers treat as no triggers or as an
            // error.
            val value = o[key] ?: return emptyList()
            // A list resolves each entry, and a null entry fails; a single value becomes a
            // one-element list.
            return if (value is List<*>) value.map { signal(it ?: throw IllegalArgumentException("null signal in '$key'")) }
            else listOf(signal(value))
        }

        /**
         * The result shape shared by all operations; name is null for elements that are not
         * NamedElements.
         */
        private fun info(element: Element) = mapOf(
            "id" to element.id,
            "name" to (element as? NamedElement)?.name,
            "type" to element.humanType,
        )

        /** The argument of a send/accept/call node: the non-boolean value under its kind, else a flat signal or behavior field. */
        private fun nodeArg(spec: Map<*, *>, kind: String): Any? {
            // The value under the kind key is preferred unless it is a boolean flag.
            val nested = spec[kind]
            if (nested != null && nested !is Boolean) return nested
            // Falls back to signal and then behavior, so {call:true, behavior:"Init"} resolves
            // "Init".
            return spec["signal"] ?: spec["behavior"]
        }

        /**
         * Walks the owner chain from the element itself, so a Package argument returns that same
         * package.
         */
        private fun nearestPackage(element: Element): Package {
            var current: Element? = element
            while (current != null) {
                if (current is Package) return current
                current = current.owner
            }
            // Reached when no owner is a Package, which places the event in the primary model.
            return project.primaryModel
        }
    }
}
