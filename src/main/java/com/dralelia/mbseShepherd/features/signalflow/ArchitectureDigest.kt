/*
 * Turns UML model elements into compact, indented plain text: what an element is, and how a state
 * machine, state, activity or block behaves. behaviorDigest picks a rendering by meta-type. State
 * machines are walked depth-first by stateMachine, region and vertex, which share one list of
 * every transition in the machine so that each vertex can find its outgoing transitions by source.
 * Activities are walked by actionSequence and node, which recurse into called activities with a
 * visited set and a depth limit. describe, documentation, stereotypes and relations supply
 * enrichment lines used in both kinds of dump, and the MAX_ constants bound how long the output
 * grows.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.magicdraw.uml.RepresentationTextCreator
import com.nomagic.uml2.ext.jmi.helpers.ModelHelper
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.InputPin
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.OpaqueAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Pin
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityFinalNode
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityParameterNode
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.InitialNode
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.DecisionNode
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.ForkNode
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.JoinNode
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.MergeNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.AnyReceiveEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.CallEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.ChangeEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.TimeEvent
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.FinalState
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/**
 * A textual description of model elements.
 *
 * - `describe` lists *what an element is* — stereotypes, documentation, relations.
 * - `behaviorDigest` gives a compact reading of *how something behaves*, built from
 *   a state machine, a state, an activity, or a block.
 */
object ArchitectureDigest {

	/**
	 * Longer documentation is cut to this many characters and gets "..." appended, so the returned
	 * text can reach 403 characters.
	 */
	private const val MAX_DOC = 400

	/** Steps listed per activity before the rest are only counted. */
	private const val MAX_ACTIONS = 14

	/** How many nested call-behavior levels an activity dump descends. */
	private const val MAX_CALL_DEPTH = 3

	/** Past this many listed relations a band shows the count and stops. */
	private const val MAX_RELATIONS = 6

	/** Stereotypes that only restate the element's meta-type and are left out. */
	private val GENERIC_STEREOTYPES = setOf(
		"Block", "PartProperty", "ProxyPort", "InterfaceBlock", "FlowProperty",
	)

	/** The element's documentation comment, whitespace collapsed, capped for prompt size. */
	fun documentation(element: Element?): String? {
		element ?: return null
		// Any exception from the comment lookup is swallowed and treated as no documentation, so
		// one bad element cannot abort a whole dump.
		val raw = runCatching { ModelHelper.getComment(element) }.getOrNull() ?: return null
		// Every whitespace run, newlines included, becomes one space: "a\n\n  b" becomes "a b", so
		// the doc fits on one output line.
		val collapsed = raw.replace(Regex("\\s+"), " ").trim()
		if (collapsed.isEmpty()) return null
		return if (collapsed.length > MAX_DOC) collapsed.take(MAX_DOC) + "..." else collapsed
	}

	/** The element's information-bearing stereotype names. */
	fun stereotypes(element: Element): List<String> =
		StereotypesHelper.getStereotypes(element)
			.mapNotNull { it.getName() }
			.filter { it !in GENERIC_STEREOTYPES }

	/**
	 * Directed relations as `«StereotypeName» -> Target` (or `<- Source`). The relation's
	 * first stereotype names it, falling back to its meta-type. Past a handful of entries
	 * the count is reported as "(N total)".
	 */
	fun relations(element: Element): List<String> {
		// Outgoing entries are added before incoming ones, and all are kept as rendered strings so
		// that identical entries from several relationships collapse in distinct below.
		val relations = mutableListOf<String>()
		for (relationship in element.directedRelationshipOfSource) {
			// The element itself is skipped on the far end, so a relationship that lists it on
			// both sides yields no self-reference.
			for (target in relationship.target.filter { it != element }) {
				relations.add("«${relationKind(relationship)}» -> ${nameOf(target)}")
			}
		}
		for (relationship in element.directedRelationshipOfTarget) {
			for (source in relationship.source.filter { it != element }) {
				relations.add("«${relationKind(relationship)}» <- ${nameOf(source)}")
			}
		}
		// distinct keeps first-seen order; with 9 unique entries the result is the first 6 plus
		// "... (9 total)", 7 items in all.
		val unique = relations.distinct()
		return if (unique.size > MAX_RELATIONS)
			unique.take(MAX_RELATIONS) + "... (${unique.size} total)"
		else
			unique
	}

	/**
	 * The composition of a block — its sub-parts and, for each, its type's ports.
	 * Attributes that are ports or not typed by a block are left out.
	 */
	fun subParts(block: Class): List<String> =
		block.ownedAttribute
			.filter { it !is Port && StmSignalScanner.blockOf(it) != null }
			.map { part ->
				val type = part.getType() as Class
				// Only ports owned directly by the part's type are listed, and unnamed ports are
				// dropped.
				val ports = type.ownedAttribute.filterIsInstance<Port>().mapNotNull { it.getName() }
				"${part.getName() ?: ""} : ${type.getName()}" +
					if (ports.isEmpty()) "" else " (ports ${ports.joinToString()})"
			}

	/**
	 * The enrichment bands — stereotypes, documentation, relations — that are not
	 * already part of the state-machine dump.
	 */
	fun describe(element: Element, indent: String = ""): String = buildString {
		// Each band is written only when non-empty, so an element with nothing to report yields an
		// empty string; indent prefixes every line so the bands nest under a header.
		val marks = stereotypes(element)
		if (marks.isNotEmpty()) appendLine("${indent}- stereotypes: ${marks.joinToString { "«$it»" }}")
		val doc = documentation(element)
		if (doc != null) appendLine("${indent}- doc: $doc")
		val relations = relations(element)
		if (relations.isNotEmpty()) appendLine("${indent}- relations: ${relations.joinToString("; ")}")
	}

	/**
	 * Everything the model says about `element`'s behavior. A state machine is rendered
	 * whole; a state is shown inside its containing machine; an activity is shown with
	 * its steps; a block is described and each of its state machines rendered.
	 */
	fun behaviorDigest(element: Element): String =
		when (element) {
			is StateMachine -> stateMachine(element, owningClass(element))
			is State -> {
				// The whole enclosing machine is dumped, not just the state, so its siblings and
				// transitions are visible; with no machine above it the body is "?".
				val machine = element.containingMachine()
				"state '${element.getName()}' is in:\n" +
					if (machine != null) stateMachine(machine, owningClass(machine)) else "?"
			}
			is Activity -> buildString {
				// behavior() already renders the activity's steps inline, so only the enrichment
				// bands are added here, indented under that line.
				appendLine("activity ${behavior(element)}")
				append(describe(element, indent = "  "))
			}
			is Class -> buildString {
				appendLine("block '${element.getName()}'")
				append(describe(element))
				// Each machine is rendered with the block as owner, so a machine that is not the
				// block's classifier behavior gets flagged in its header.
				for (machine in StmSignalScanner.stateMachinesOf(element)) {
					append(stateMachine(machine, element))
				}
			}
			else -> throw IllegalArgumentException(
				"'${element.humanName}' is not a state machine, state, activity or block.")
		}

	/** The state machine `element` sits inside, if any, searching all owners upward. */
	private fun Element.containingMachine(): StateMachine? {
		// Walks the full owner chain, so a state nested in composite states several levels deep
		// still finds its machine.
		var current = owner
		while (current != null) {
			if (current is StateMachine) return current
			current = current.owner
		}
		return null
	}

	/** The nearest class owning `machine`, if any. */
	private fun owningClass(machine: StateMachine): Class? {
		// The first Class above the machine wins; with none, null is returned and the header
		// carries no classifier-behavior note.
		var current = machine.owner
		while (current != null) {
			if (current is Class) return current
			current = current.owner
		}
		return null
	}

	/** Dump one state machine: metadata, then its region tree depth-first. */
	fun stateMachine(machine: StateMachine, owner: Class?): String = buildString {
		// With a null owner, classifierBehavior is false, but the owner == null
		// check below still suppresses the "NOT the Classifier Behavior" suffix.
		val classifierBehavior = owner?.classifierBehavior == machine
		appendLine(
			"stm '${machine.getName()}' (id ${machine.getID()})" +
				if (owner == null || classifierBehavior)
					""
				else
					"  (NOT the Classifier Behavior of '${owner.getName()}')"
		)
		documentation(machine)?.let { appendLine("  doc: $it") }
		// All transitions at every nesting depth are gathered before any vertex is printed,
		// because vertex looks up outgoing transitions by source across this whole list rather
		// than per region.
		val allTransitions = mutableListOf<Transition>()
		machine.region.forEach { collectTransitions(allTransitions, it) }
		// Region headers appear only when there are several: a single region passes 0, which
		// suppresses the header, while two regions get 1 and 2.
		val multi = machine.region.size > 1
		machine.region.forEachIndexed { i, r ->
			region(this, r, indent = "  ", regionNumber = if (multi) i + 1 else 0, allTransitions)
		}
	}

	/**
	 * Prints one region's vertices at the given indent; vertex calls back here for a composite
	 * state's regions, so the pair walks the region tree depth-first.
	 */
	private fun region(
		builder: StringBuilder,
		region: Region,
		indent: String,
		regionNumber: Int,
		allTransitions: List<Transition>,
	) {
		// The region's name is appended in quotes only when non-blank, giving "[region 2]" or
		// "[region 2 'Name']".
		if (regionNumber > 0)
			builder.appendLine("${indent}[region $regionNumber${region.getName()?.takeIf { it.isNotBlank() }?.let { " '$it'" } ?: ""}]")
		// Pseudostates are listed before states.
		region.subvertex.sortedBy { if (it is Pseudostate) 0 else 1 }.forEach { vertex(builder, it, indent, allTransitions) }
	}

	/**
	 * The FinalState branch is tested before the State branch because a final state is also a
	 * State and would otherwise be printed as an ordinary state.
	 */
	private fun vertex(builder: StringBuilder, vertex: Vertex, indent: String, allTransitions: List<Transition>) {
		// A linear scan of every machine transition for each vertex, so the cost grows as vertices
		// times transitions.
		val outgoing = allTransitions.filter { it.source == vertex }
		when {
			vertex is Pseudostate -> {
				// The kind's text is lowercased and compared as a string: only "initial" takes the
				// arrow-only branch, while other kinds print a label and then each outgoing
				// transition on deeper-indented lines.
				val kind = vertex.kind.toString().lowercase()
				val label = "($kind${vertex.getName()?.takeIf { it.isNotBlank() }?.let { " '$it'" } ?: ""})"
				if (kind == "initial") {
					// One line per outgoing transition, e.g. "(initial) -> 'Idle'"; an initial
					// pseudostate with no transitions prints "-> nothing" so the gap shows.
					outgoing.forEach { builder.appendLine("$indent(initial) ${transition(it, arrowOnly = true)}") }
					if (outgoing.isEmpty()) builder.appendLine("$indent(initial) -> nothing")
				} else {
					builder.appendLine("$indent$label")
					outgoing.forEach { builder.appendLine("$indent    ${transition(it)}") }
				}
			}
			vertex is FinalState -> {
				val label = "(final${vertex.getName()?.takeIf { it.isNotBlank() }?.let { " '$it'" } ?: ""})"
				builder.appendLine("$indent$label")
			}
			vertex is State -> {
				// Each stereotype becomes a suffix with a leading space, such as " «name»".
				val marks = stereotypes(vertex).joinToString("") { " «$it»" }
				val entry = vertex.entry
				val doActivity = vertex.doActivity
				val exit = vertex.exit
				// entry, do and exit keep that order and absent ones drop out; each goes through
				// behavior(), which expands an activity into its steps.
				val behaviors = listOfNotNull(
					entry?.let { "entry: ${behavior(it)}" },
					doActivity?.let { "do: ${behavior(it)}" },
					exit?.let { "exit: ${behavior(it)}" },
				)
				builder.appendLine(
					"$indent" +
						"state '${vertex.getName()}'$marks [${vertex.getID()}]" +
						if (vertex.region.size > 1) " (${vertex.region.size} parallel regions)" else ""
				)
				documentation(vertex)?.let { builder.appendLine("$indent    doc: $it") }
				val relatedHere = relations(vertex)
				if (relatedHere.isNotEmpty()) builder.appendLine("$indent    relations: ${relatedHere.joinToString("; ")}")
				// Relations of the entry, do and exit behaviors are printed before the behavior
				// lines themselves, each labelled with the behavior's name.
				listOfNotNull(entry, doActivity, exit).forEach { b ->
					val relations = relations(b)
					if (relations.isNotEmpty()) builder.appendLine("$indent    '${b.getName()}' relations: ${relations.joinToString("; ")}")
				}
				behaviors.forEach { builder.appendLine("$indent    $it") }
				// Deferrable triggers hold an event until a state that handles it is entered.
				val deferred = vertex.deferrableTrigger
				if (deferred.isNotEmpty()) builder.appendLine("$indent    defers: ${deferred.joinToString { trigger(it) }}")
				outgoing.forEach { builder.appendLine("$indent    ${transition(it)}") }
				// Transitions leaving the state's entry/exit points.
				val multi = vertex.region.size > 1
				// Connection points are entry and exit pseudostates owned by the state rather than
				// by a region, so region() never visits them; their outgoing transitions are
				// printed here with the point's kind and name.
				vertex.connectionPoint.forEach { point ->
					allTransitions.filter { it.source == point }.forEach {
						builder.appendLine("$indent    (${point.kind.toString().lowercase()} '${point.getName() ?: ""}') ${transition(it)}")
					}
				}
				// Nested regions are indented four more spaces and numbered only when the state
				// has more than one.
				vertex.region.forEachIndexed { i, r ->
					region(builder, r, indent = "$indent    ", regionNumber = if (multi) i + 1 else 0, allTransitions)
				}
			}
			else -> builder.appendLine("$indent(${vertex.humanType} '${vertex.getName()}')")
		}
	}

	/**
	 * Builds the label "trigger, trigger [guard] / effect" from whichever parts exist and joins it
	 * into an arrow to the target.
	 */
	fun transition(transition: Transition, arrowOnly: Boolean = false): String {
		val parts = transition.trigger.map { trigger(it) }
		// A guard whose text renders blank is dropped, so no empty "[]" is shown.
		val guard = transition.guard?.specification?.let { valueText(it) }?.takeIf { it.isNotBlank() }
		val effect = transition.effect?.let { behavior(it) }
		val label = listOfNotNull(
			parts.takeIf { it.isNotEmpty() }?.joinToString(", "),
			guard?.let { "[$it]" },
			effect?.let { "/ $it" },
		).joinToString(" ")
		// A target that is missing or not a NamedElement gives "?"; a final state reads "(final)"
		// and a pseudostate shows its kind plus any name.
		val target = when (val t = transition.target as? NamedElement) {
			null -> "?"
			is FinalState -> "(final)"
			is Pseudostate -> "(${t.kind.toString().lowercase()}${t.getName()?.takeIf { it.isNotBlank() }?.let { " '$it'" } ?: ""})"
			else -> "'${t.getName()}'"
		}
		// An internal transition does not leave the state: its entry and exit actions
		// never run.
		val internal = if (transition.kind.toString().equals("internal", ignoreCase = true)) " (internal)" else ""
		// With no trigger, guard or effect the result is "--(completion)--> 'Idle'", or just "->
		// 'Idle'" under arrowOnly; a labelled transition reads "--evGo [ok] / init--> 'Run'"
		// whether or not arrowOnly is set.
		return when {
			arrowOnly && label.isEmpty() -> "-> $target"
			label.isEmpty() -> "--(completion)--> $target$internal"
			else -> "--$label--> $target$internal"
		}
	}

	/** Render one trigger. */
	fun trigger(trigger: Trigger): String =
		when (val event = trigger.event) {
			is SignalEvent -> event.signal?.name ?: "<signal missing>"
			is TimeEvent -> (if (event.isRelative) "after" else "at") + "(${event.`when`?.let { valueText(it) } ?: "?"})"
			is ChangeEvent -> "when(${event.changeExpression?.let { valueText(it) } ?: "?"})"
			is CallEvent -> "call ${event.operation?.name}()"
			is AnyReceiveEvent -> "all"
			// A trigger whose event is unset renders as "<no event>" instead of failing the whole
			// dump.
			null -> "<no event>"
			else -> event.humanName
		}

	/**
	 * A behavior's name (or its meta-type when unnamed); for an activity, followed by
	 * its steps in flow order.
	 */
	fun behavior(behavior: Behavior): String {
		// A blank name counts as absent and falls back to the meta-type text.
		val name = behavior.name?.takeIf { it.isNotBlank() } ?: behavior.humanType
		if (behavior !is Activity) return name
		// The top activity seeds visited with itself, so a call chain that leads back to it is
		// reported as recursive instead of being walked again.
		val steps = actionSequence(behavior, visited = setOf(behavior), depth = 0)
		// With no renderable steps only the name is shown; otherwise the steps are joined, e.g.
		// "Init {send evGo@p -> decision[ok] -> fork}".
		return if (steps.isEmpty()) name else "$name {${steps.joinToString(" -> ")}}"
	}

	/**
	 * The ordered steps an activity performs, walked from its initial and parameter nodes
	 * along outgoing edges. Structural nodes that do no work (initial, final, merge) are
	 * omitted; decisions, forks and joins are kept.
	 */
	private fun actionSequence(activity: Activity, visited: Set<Activity>, depth: Int): List<String> {
		// Nodes come from the whole ownership subtree, so pins owned by actions are included too;
		// this is why pins are filtered out of the orphan list below.
		val nodes = mutableListOf<ActivityNode>()
		collectOwnedNodes(nodes, activity)
		val inOrder = LinkedHashSet<ActivityNode>()
		// Breadth-first walk from every initial and parameter node; inOrder keeps first-visit
		// order, and add returning false skips nodes reached again through loops or merges.
		val queue = ArrayDeque(nodes.filter { it is InitialNode || it is ActivityParameterNode })
		while (queue.isNotEmpty()) {
			val node = queue.removeFirst()
			if (!inOrder.add(node)) continue
			// Edges leaving an action's output pins count as the action's own, and an edge
			// into an input pin continues at the action that owns the pin.
			val pins = (node as? Action)?.output.orEmpty()
			// An input-pin target whose owner is not an ActivityNode stays the pin itself.
			val successors = (node.outgoing + pins.flatMap { it.outgoing })
				.mapNotNull { it.target }
				.map { if (it is InputPin) it.owner as? ActivityNode ?: it else it }
			queue.addAll(successors)
		}
		// Nodes the walk did not reach are listed separately.
		val orphans = nodes.filter { it !in inOrder && it !is Pin }.mapNotNull { node(it, visited, depth) }
		val rendered = inOrder.mapNotNull { node(it, visited, depth) } +
			if (orphans.isEmpty()) emptyList() else listOf("UNLINKED from initial: ${orphans.joinToString(", ")}")
		// The cap also counts that trailing orphan step: 20 rendered steps become the first 14
		// plus "... (20 steps)".
		return if (rendered.size > MAX_ACTIONS)
			rendered.take(MAX_ACTIONS) + "... (${rendered.size} steps)" else rendered
	}

	/** One activity node as a step, or null for structure that does no work. Call-depth aware. */
	private fun node(node: ActivityNode, visited: Set<Activity>, depth: Int): String? =
		when (node) {
			is SendSignalAction -> "send ${node.signal?.name ?: "<no signal>"}" + (node.onPort?.let { "@${it.name}" } ?: "@<no port>")
			is AcceptEventAction -> "accept " + node.trigger.joinToString("|") { trigger(it) }
			is CallBehaviorAction -> {
				// A call to a non-activity behavior, or to no behavior, is shown by name only.
				val callee = node.behavior
				val call = "call ${callee?.name ?: "<none>"}"
				when (callee) {
					is Activity -> when {
						callee in visited -> "$call (recursive)"   // reported, never re-walked
						depth >= MAX_CALL_DEPTH -> "$call {...}"   // too deep to follow
						else -> {
							// visited grows only along the current call chain, so an activity
							// called from two sibling steps is expanded both times while a cycle
							// still stops; from depth 0 three nested levels are expanded before
							// "{...}" appears.
							val inner = actionSequence(callee, visited + callee, depth + 1)
							if (inner.isEmpty()) call else "$call {${inner.joinToString(" -> ")}}"
						}
					}
					else -> call
				}
			}
			is OpaqueAction -> "'${node.getName() ?: ""}'" + (node.body.firstOrNull()?.takeIf { it.isNotBlank() }?.let { " `${it.take(60)}`" } ?: "")
			// A decision shows the non-blank guards of its outgoing edges.
			is DecisionNode -> "decision" + node.outgoing.mapNotNull { it.guard?.let { g -> valueText(g) }?.takeIf(String::isNotBlank) }
				.takeIf { it.isNotEmpty() }?.joinToString("|", "[", "]").orEmpty()
			is InitialNode, is ActivityFinalNode, is MergeNode -> null
			is ForkNode -> "fork"
			is JoinNode -> "join"
			is Action -> "${node.humanType.removeSuffix(" Action")} '${node.getName() ?: ""}'"
			else -> null
		}

	/**
	 * The text a value specification is shown with; falls back to its name, then to its
	 * human name.
	 */
	fun valueText(value: ValueSpecification): String =
		runCatching { RepresentationTextCreator.getRepresentedText(value) }.getOrNull()
			?.takeIf { it.isNotBlank() }
			?: (value as? NamedElement)?.name
			?: value.humanName

	/**
	 * `StereotypeName 'name'` (or the bare type for unnamed elements), using the first
	 * stereotype or else the element's meta-type.
	 */
	private fun nameOf(element: Element): String {
		// A blank name counts as absent, so such an element is shown by its kind alone.
		val name = (element as? NamedElement)?.getName()?.takeIf { it.isNotBlank() }
		// Only the first stereotype is used when an element has several.
		val kind = StereotypesHelper.getStereotypes(element).firstOrNull()?.getName() ?: element.humanType
		return if (name != null) "$kind '$name'" else kind
	}

	/**
	 * Same naming rule as nameOf, but without the element's name.
	 */
	private fun relationKind(relationship: Element): String =
		StereotypesHelper.getStereotypes(relationship).firstOrNull()?.getName() ?: relationship.humanType

	/** Every transition of a region, including those in nested regions of its states. */
	private fun collectTransitions(into: MutableList<Transition>, region: Region) {
		// Transitions of nested regions are appended after their parent region's, recursing
		// through composite states to any depth.
		into.addAll(region.transition)
		region.subvertex.filterIsInstance<State>().forEach { state ->
			state.region.forEach { collectTransitions(into, it) }
		}
	}

	/** Every activity node an activity owns, through nesting other than nested behaviors. */
	private fun collectOwnedNodes(into: MutableList<ActivityNode>, element: Element) {
		// The recursion descends into every owned element, not only activity nodes, so nodes held
		// inside groups or actions are also found.
		element.ownedElement.forEach { child ->
			if (child is ActivityNode) into.add(child)
			// A nested activity is its own graph; its nodes are not this activity's.
			if (child !is Behavior) collectOwnedNodes(into, child)
		}
	}
}
