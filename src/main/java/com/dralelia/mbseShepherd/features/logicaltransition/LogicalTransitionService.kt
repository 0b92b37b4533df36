/*
 * Copies a functional UML state, with its nested states and the functional activities it uses,
 * into the state machine of a logical block, and links every copy back to its origin with a
 * «Refine» abstraction. transitionToLogical drives the whole run. It first clones the activity
 * closure into a logical functions package, then rebuilds the state tree in the block's state
 * machine and carries transitions over. After that it allocates the functional activities to the
 * block and sets up the diagram and navigation hyperlinks. These «Refine» links are the only
 * shared state between runs: later runs read them to reuse clones, skip states that were already
 * cloned and reconnect transitions instead of duplicating them.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.hyperlinks.HyperlinkUtils
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityEdge
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Dependency
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.OpaqueExpression
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.FinalState
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.nomagic.uml2.impl.ElementsFactory
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils
import com.samares_engineering.omf.omf_core_framework.utils.clone.CloneManager
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Clones a functional state (and the functional activities it uses)
 * under the state machine of a logical block.
 *
 * - each clone is related to its functional origin with a «Refine» `Abstraction`
 * - cloned `CallBehaviorAction`s are re-pointed to the cloned activities
 * - signals are not cloned, they stay referenced
 * - the functional activities are allocated (SysML `Allocate`) to the target
 *   logical block; existing allocations are never duplicated
 */
object LogicalTransitionService {

    /**
     * Outcome of one successful transitionToLogical call. clonedFunctions maps each functional
     * activity to the logical activity that now stands for it, whether that activity was cloned in
     * this run or reused from an earlier one.
     */
    data class Result(
        val sourceState: State,
        val clonedState: State,
        val targetStateMachine: StateMachine,
        val clonedFunctions: Map<Activity, Activity>,
        val logicalFunctionsPackage: Package,
        val diagram: Diagram,
        val diagramCreated: Boolean,
        val navigationLinkedElements: List<Element>,
        /**
         * Every vertex of the cloned hierarchy plus the placeholder states
         * still connected in the target region.
         */
        val clonedVertices: List<Vertex>,
        /** Cloned internal transitions plus external ones created or reconnected. */
        val clonedTransitions: List<Transition>
    )

    /**
     * A class is a selectable target when it is a block (or derived) or carries
     * the configured logical component stereotype, and it matches the target
     * block filter of [LogicalTransitionConfig].
     */
    fun isSelectableTargetBlock(element: Element): Boolean {
        /**
         * Non-classes are rejected first, so the stereotype checks below only ever see a Class.
         */
        if (element !is Class) return false
        val blockStereotype = Profile._getSysml().block().stereotype
        /**
         * hasStereotypeOrDerived also accepts stereotypes specialising the SysML Block, so a class
         * stereotyped with a Block subtype counts as a block.
         */
        val isBlock = StereotypesHelper.hasStereotypeOrDerived(element, blockStereotype)
        /**
         * When no logical component stereotype name is configured, the safe call yields null and
         * the elvis turns it into false, leaving the Block check as the only way in.
         */
        val isLogicalComponent = LogicalTransitionConfig.logicalComponentStereotypeName
            ?.let { hasStereotypeNamed(element, it) } ?: false
        /**
         * A class passes this gate when either test holds. For example, a plain class carrying
         * only the configured stereotype still goes on to the config filter.
         */
        if (!isBlock && !isLogicalComponent) return false
        /**
         * The configured target filter has the last word even for valid blocks.
         */
        return LogicalTransitionConfig.matchesTargetBlock(element)
    }

    fun hasStereotypeNamed(element: Element, stereotypeName: String?): Boolean {
        // Null or blank names match nothing, so callers can pass an unset config value directly.
        if (stereotypeName.isNullOrBlank()) return false
        // A case-insensitive name match on the directly applied stereotypes is the cheap path and
        // needs no project lookup.
        if (element.appliedStereotype.any { it.name.equals(stereotypeName, ignoreCase = true) }) return true
        // Falls back to resolving the stereotype across the project's profiles, so that
        // stereotypes derived from the named one also match. An unknown name returns false.
        val stereotype = findStereotypeByName(stereotypeName) ?: return false
        return StereotypesHelper.hasStereotypeOrDerived(element, stereotype)
    }

    /**
     * Clones [sourceState] (and the functional activities it uses) into the
     * logical block [targetBlock] unless a clone of it is already there.
     */
    fun transitionToLogical(sourceState: State, targetBlock: Class): Result? {
        // Looks the machine up without creating it, so a rejected run leaves the block unchanged.
        val existingStateMachine = findTargetStateMachine(targetBlock)
        // A state of this machine that already refines sourceState marks the state as already
        // transitioned. The call then returns null before anything is created.
        if (existingStateMachine != null && findLinkedClone(sourceState, existingStateMachine) != null) {
            OMFLogger.warnToUIConsole(
                "[Logical Transition] '${targetBlock.name}' already holds a state refining '${sourceState.name}', nothing cloned."
            )
            return null
        }

        // The package has to exist before anything else, because clones, «Refine» links and the
        // allocations package are all placed relative to it.
        val logicalFunctionsPackage = getOrCreateLogicalFunctionsPackage(targetBlock)
        // Functions are cloned before the states so that cloneState can wire entry, exit and do
        // behaviors to clones that already exist.
        val clonedFunctions = cloneFunctionClosure(sourceState, logicalFunctionsPackage)
        // The existing machine is reused on later runs, which lets several source states
        // accumulate in one logical state machine.
        val targetStateMachine = existingStateMachine ?: createTargetStateMachine(targetBlock)
        // Renames the machine, and every diagram it owns, to the block name, including machines
        // that were created by hand.
        alignStateMachineWithLogicalComponent(targetStateMachine, targetBlock)
        // Everything is cloned into the first region. A new region is created only when the
        // machine has none.
        val targetRegion = targetStateMachine.region.firstOrNull() ?: createRegion(targetStateMachine)

        // vertexMap gets every source vertex mapped to its clone while cloneState recurses.
        // Transition cloning and endpoint resolution below depend on it being complete.
        val vertexMap = mutableMapOf<Vertex, Vertex>()
        val clonedState = cloneState(sourceState, targetRegion, clonedFunctions, vertexMap)
        // Only State pairs get a «Refine»; FinalState is a State and is included. Pseudostates get
        // no trace, so findLinkedClone can never resolve them on a later run.
        vertexMap.forEach { (origin, clone) ->
            if (origin is State && clone is State) {
                createTrace(clone, origin, logicalFunctionsPackage)
            }
        }

        // Signal transitions crossing the source subtree boundary are carried over:
        // each endpoint goes to its clone or, when unmapped, to a placeholder state.
        val sourceSubtree = collectSubtreeVertices(sourceState)
        // Runs after cloneState because both endpoints must already be in vertexMap. Transitions
        // with an unmapped endpoint are skipped there.
        val clonedInternalTransitions = cloneInternalTransitions(sourceState, vertexMap, clonedFunctions)
        // Handles signal transitions that cross the subtree boundary. Internal ones were already
        // handled on the line above, so no transition is cloned twice.
        val externalOutcome = cloneExternalSignalTransitions(
            sourceState, sourceSubtree, vertexMap, targetRegion, targetStateMachine, logicalFunctionsPackage
        )
        // A reconnected transition was created on an earlier run, so the created and reconnected
        // lists never share an element.
        val transitions = clonedInternalTransitions + externalOutcome.created + externalOutcome.reconnected
        // Placeholders are only included while they still carry at least one transition.
        val newVertices = vertexMap.values.toList() + externalOutcome.placeholders

        // Package-owned clones join the logical functions package, while
        // state-owned behaviors keep their containment.
        restorePackageFunctions(clonedFunctions, logicalFunctionsPackage)
        // Re-points calls in every cloned activity, including clones reused from earlier runs, to
        // the clones in this map.
        remapCallBehaviorActions(clonedFunctions)

        // Functional activities get an «Allocate» to the target logical block
        // unless already allocated to it.
        val newAllocations = allocateFunctionsToBlock(clonedFunctions.keys, targetBlock, logicalFunctionsPackage)

        // The Boolean is true only when the diagram was created in this call. The log message and
        // Result report it.
        val (diagram, diagramCreated) = getOrCreateStateMachineDiagram(targetStateMachine)

        // The block and the parts typed by it get a "To State Machine"
        // hyperlink to the target state machine, or have the existing one made active.
        val navigationLinkedElements = pointNavigationLinksToStateMachine(targetBlock, targetStateMachine)

        // A single summary line on the UI console. The source state and functional activities are
        // only read and referenced by new links; none of them is modified.
        OMFLogger.infoToUIConsole(
            "[Logical Transition] State '${sourceState.name}' cloned under '${targetBlock.name}' " +
                "(${vertexMap.size} vertice(s), ${externalOutcome.created.size} external signal transition(s) created, " +
                "${externalOutcome.reconnected.size} reconnected from a placeholder), " +
                "${clonedFunctions.size} function(s) cloned into '${logicalFunctionsPackage.name}' " +
                "(refine to functional layer, ${newAllocations.size} new allocate to '${targetBlock.name}', signals not cloned, source untouched). " +
                "STM diagram '${diagram.name}' ${if (diagramCreated) "created" else "reused"}, " +
                "navigation link -> SM on ${navigationLinkedElements.size} element(s)."
        )

        return Result(
            sourceState = sourceState,
            clonedState = clonedState,
            targetStateMachine = targetStateMachine,
            clonedFunctions = clonedFunctions,
            logicalFunctionsPackage = logicalFunctionsPackage,
            diagram = diagram,
            diagramCreated = diagramCreated,
            navigationLinkedElements = navigationLinkedElements,
            clonedVertices = newVertices,
            clonedTransitions = transitions
        )
    }

    /**
     * Reuses a diagram owned by [stateMachine], otherwise creates a
     * `SysML State Machine Diagram` named after the state machine. Returns
     * whether the diagram was just created.
     */
    private fun getOrCreateStateMachineDiagram(stateMachine: StateMachine): Pair<Diagram, Boolean> {
        // Any diagram owned by the machine is taken. After alignStateMachineWithLogicalComponent
        // it already carries the block name.
        val existing = stateMachine.ownedElement.filterIsInstance<Diagram>().firstOrNull()
        if (existing != null) return existing to false

        // The diagram is created with the state machine as owner and the name is copied. A
        // nameless machine gives a nameless diagram, but the machine is renamed beforehand.
        val diagram = ModelElementsManager.getInstance()
            .createDiagram("SysML State Machine Diagram", stateMachine)
        diagram.name = stateMachine.name
        return diagram to true
    }

    /**
     * Makes the logical block and every part typed by it carry a navigation
     * hyperlink pointing to [stateMachine]. An existing hyperlink is made
     * active; otherwise a new one is created. Returns the linked elements.
     */
    private fun pointNavigationLinksToStateMachine(
        targetBlock: Class,
        stateMachine: StateMachine
    ): List<Element> {
        // Without an open project no hyperlinks are touched and the Result lists no linked
        // elements.
        val project = OMFUtils.getProject() ?: return emptyList()

        // Elements already holding a hyperlink to the state machine.
        val alreadyLinked = HyperlinkUtils.getAllHyperlinksToElement(stateMachine).keys

        // Properties typed by the block, ports excluded.
        val parts = Finder.byTypeRecursively().find<Property>(project, arrayOf(Property::class.java)).filter {
            // Identity comparison keeps only properties whose type is exactly this block. Ports
            // typed by the block are left out even though Port is a Property.
            it !is Port && it.type === targetBlock
        }
        val linked = mutableListOf<Element>()
        for (element in listOf<Element>(targetBlock) + parts) {
            // An element that already links to the machine gets its existing hyperlink made
            // active. This way repeated runs never add a second "To State Machine" link.
            if (element in alreadyLinked) {
                HyperlinkUtils.getAllHyperlinksToElement(stateMachine)[element]?.let {
                    HyperlinkUtils.makeActive(element, it)
                }
            } else {
                // A new hyperlink is created for each element, added and made active straight
                // away, so it becomes the element's default navigation target.
                val hyperlink = HyperlinkUtils.createHyperlink("To State Machine", stateMachine)
                HyperlinkUtils.addHyperlink(element, hyperlink)
                HyperlinkUtils.makeActive(element, hyperlink)
            }
            linked += element
        }
        return linked
    }

    /**
     * The block state machine if it already exists: the block classifier
     * behavior, or a state machine owned by the block.
     */
    private fun findTargetStateMachine(targetBlock: Class): StateMachine? {
        targetBlock.classifierBehavior?.let {
            // A classifier behavior that is not a StateMachine is ignored, and the search falls
            // through to owned state machines.
            if (it is StateMachine) return it
        }
        // When there are several owned machines, the first in ownedElement order is used.
        return targetBlock.ownedElement.filterIsInstance<StateMachine>().firstOrNull()
    }

    private fun createTargetStateMachine(targetBlock: Class): StateMachine {
        val magicDrawFactory = SysMLFactory.getInstance().getMagicDrawFactory()
        val stateMachine = magicDrawFactory.createStateMachineInstance()
        stateMachine.name = logicalComponentStateMachineName(targetBlock)
        // Ownership is set before the classifier behavior, so the block already owns the machine
        // when the machine becomes its behavior.
        stateMachine.setOwner(targetBlock)
        // classifier behavior: the state machine IS the block behavior
        targetBlock.setClassifierBehavior(stateMachine)
        return stateMachine
    }

    private fun logicalComponentStateMachineName(targetBlock: Class): String {
        val name = targetBlock.name
        // A null or blank block name falls back to the fixed "State Machine" label, so renaming
        // never produces an empty name.
        return if (name.isNullOrBlank()) "State Machine" else name
    }

    private fun alignStateMachineWithLogicalComponent(stateMachine: StateMachine, targetBlock: Class) {
        val expectedName = logicalComponentStateMachineName(targetBlock)
        // Each assignment is skipped when the name already matches, so an aligned model gets no
        // needless changes.
        if (stateMachine.name != expectedName) {
            stateMachine.name = expectedName
        }

        stateMachine.ownedElement.filterIsInstance<Diagram>().forEach { diagram ->
            if (diagram.name != expectedName) {
                diagram.name = expectedName
            }
        }
    }

    /**
     * Only used when the machine has no region, so in practice it runs at most once per target
     * machine.
     */
    private fun createRegion(stateMachine: StateMachine): Region {
        val region = SysMLFactory.getInstance().getMagicDrawFactory().createRegionInstance()
        region.setOwner(stateMachine)
        return region
    }

    /**
     * Signal transitions to carry over: the owning state machine (with its
     * whole region tree) is walked and every transition with a `SignalEvent`
     * trigger that has exactly one endpoint inside the [sourceState] subtree
     * is kept. Transitions without signal trigger are ignored.
     */
    private fun collectExternalSignalTransitions(sourceState: State): List<Transition> {
        // A state outside any state machine has no external transitions to collect.
        val stateMachine = containingStateMachine(sourceState) ?: return emptyList()
        val subtree = collectSubtreeVertices(sourceState)
        // Keyed by element id, so a transition seen through two regions is only returned once.
        val seen = mutableSetOf<String>()
        val result = mutableListOf<Transition>()
        collectAllRegions(stateMachine).forEach { region ->
            region.transition.forEach { transition ->
                if (!hasSignalTrigger(transition)) return@forEach
                val sourceIn = subtree.contains(transition.source)
                val targetIn = subtree.contains(transition.target)
                // Endpoint pairs are tested with the subtree set. Example: A inside and B outside
                // gives true and false, so the transition is kept; A and A2 both inside, or both
                // outside, are skipped.
                if (sourceIn == targetIn) return@forEach // fully internal or unrelated
                // Set.add returns false for an id already present, so a transition is appended
                // only the first time.
                if (seen.add(transition.id)) result += transition
            }
        }
        return result
    }

    /**
     * Lists kept apart so the caller can report created and reconnected transitions, and return
     * placeholders as new vertices.
     */
    private data class ExternalOutcome(
        val created: List<Transition>,
        val reconnected: List<Transition>,
        val placeholders: List<Vertex>
    )

    /**
     * Carries the external signal transitions over to [targetRegion]. Each
     * endpoint resolves to its clone (or to a state already refining it in
     * [stateMachine]); an unresolved endpoint is anchored on the placeholder
     * state of the region. Transitions already cloned on a previous run are
     * reconnected from the placeholder instead of being duplicated, and an
     * identical untraced transition of the region is adopted.
     */
    private fun cloneExternalSignalTransitions(
        sourceState: State,
        sourceSubtree: Set<Vertex>,
        vertexMap: Map<Vertex, Vertex>,
        targetRegion: Region,
        stateMachine: StateMachine,
        logicalFunctionsPackage: Package
    ): ExternalOutcome {
        val externals = collectExternalSignalTransitions(sourceState)
        /**
         * Returns early with no transitions, so no factory is fetched and no placeholder is made.
         */
        if (externals.isEmpty()) return ExternalOutcome(emptyList(), emptyList(), emptyList())
        val factory = SysMLFactory.getInstance().getMagicDrawFactory()
        val created = mutableListOf<Transition>()
        val reconnected = mutableListOf<Transition>()
        /**
         * usedPlaceholders gets every placeholder an endpoint was anchored on in this run.
         * freedPlaceholders gets those a reconnection detached; only the freed ones not used again
         * are candidates for removal.
         */
        val usedPlaceholders = LinkedHashSet<State>()
        val freedPlaceholders = LinkedHashSet<State>()

        /**
         * Resolution order: a clone from this run first, then a state that refined the vertex on
         * an earlier run, otherwise null.
         */
        fun cloneOf(vertex: Vertex?): Vertex? = when {
            vertex == null -> null
            vertexMap[vertex] != null -> vertexMap[vertex]
            // Only states can be resolved through «Refine», because pseudostates never get a
            // trace.
            vertex is State -> findLinkedClone(vertex, stateMachine)
            else -> null
        }

        /**
         * Each unresolved endpoint is anchored on the region's single placeholder state, which is
         * created on first use and recorded as used.
         */
        fun endpoint(resolved: Vertex?): Vertex =
            resolved ?: getOrCreateOffPlaceholder(targetRegion, factory).also { usedPlaceholders.add(it) }

        externals.forEach { sourceTransition ->
            if (sourceTransition.source !in sourceSubtree && sourceTransition.target !in sourceSubtree) return@forEach
            val resolvedSource = cloneOf(sourceTransition.source)
            val resolvedTarget = cloneOf(sourceTransition.target)
            // A transition that already has a traced clone in this machine is never cloned again.
            // Only its placeholder ends may be moved.
            val traced = findLinkedTransitionClones(sourceTransition, stateMachine)
            if (traced.isNotEmpty()) {
                traced.forEach { clone ->
                    var changed = false
                    val currentSource = clone.source
                    // An endpoint moves only when it has newly resolved to a different vertex and
                    // currently sits on a placeholder. Example: a clone going from the placeholder
                    // to X2, once X is cloned as X2, gets its source set to X2; endpoints already
                    // on real states are never moved.
                    if (resolvedSource != null && resolvedSource !== currentSource && isOffPlaceholder(currentSource)) {
                        freedPlaceholders.add(currentSource as State)
                        clone.source = resolvedSource
                        changed = true
                    }
                    val currentTarget = clone.target
                    if (resolvedTarget != null && resolvedTarget !== currentTarget && isOffPlaceholder(currentTarget)) {
                        freedPlaceholders.add(currentTarget as State)
                        clone.target = resolvedTarget
                        changed = true
                    }
                    // Only clones that actually had an endpoint moved are reported as reconnected.
                    if (changed) reconnected += clone
                }
                // Traced transitions are fully handled above. This skips creating or adopting a
                // new one.
                return@forEach
            }
            // Signal names are computed before the endpoints so they can be compared with existing
            // region transitions.
            val signals = signalNamesOnTransition(sourceTransition)
            val clonedSource = endpoint(resolvedSource)
            val clonedTarget = endpoint(resolvedTarget)
            // Adopts a region transition with the same endpoints by identity, the same signal name
            // set and no «Refine» to any original. Example: a hand-drawn transition from X2 to the
            // placeholder on "Stop" matching the source's "Stop" transition gets traced instead of
            // duplicated.
            val adopted = targetRegion.transition.firstOrNull { existing ->
                existing.source === clonedSource && existing.target === clonedTarget &&
                    signalNamesOnTransition(existing) == signals && findLinkedOriginal(existing) == null
            }
            // An adopted transition keeps its triggers as they are and only gains the «Refine»
            // link.
            if (adopted != null) {
                createTrace(adopted, sourceTransition, logicalFunctionsPackage)
            } else {
                val clone = factory.createTransitionInstance()
                clone.name = sourceTransition.name
                clone.setOwner(targetRegion)
                clone.source = clonedSource
                clone.target = clonedTarget
                cloneSignalTriggers(sourceTransition, clone, factory)
                createTrace(clone, sourceTransition, logicalFunctionsPackage)
                created += clone
            }
        }
        /**
         * A freed placeholder is deleted only when it was not re-anchored in this run and has no
         * incoming or outgoing transitions left.
         */
        freedPlaceholders.filter { it !in usedPlaceholders }.forEach { placeholder ->
            if (placeholder.incoming.isEmpty() && placeholder.outgoing.isEmpty()) {
                ModelElementsManager.getInstance().removeElement(placeholder)
            }
        }
        /**
         * Placeholders are tested after all reconnections, so one that was emptied is not reported
         * as a new vertex.
         */
        val placeholders = usedPlaceholders.filter { it.incoming.isNotEmpty() || it.outgoing.isNotEmpty() }
        return ExternalOutcome(created, reconnected, placeholders)
    }

    /**
     * A placeholder is recognised by the configured name plus a Region owner. A same-named state
     * nested elsewhere still matches while its owner is a region.
     */
    private fun isOffPlaceholder(vertex: Vertex): Boolean =
        vertex is State &&
            vertex.name == LogicalTransitionConfig.offPlaceholderStateName &&
            vertex.owner is Region

    /**
     * The placeholder state of [targetRegion] used to anchor an unresolved
     * external endpoint. Created on first need, reused afterwards.
     */
    private fun getOrCreateOffPlaceholder(targetRegion: Region, factory: ElementsFactory): State {
        val name = LogicalTransitionConfig.offPlaceholderStateName
        // Exact, case-sensitive name match on direct states of this region only, so each region
        // has its own placeholder.
        val existing = targetRegion.subvertex.filterIsInstance<State>().firstOrNull { it.name == name }
        if (existing != null) return existing
        val placeholder = factory.createStateInstance()
        placeholder.name = name
        placeholder.setOwner(targetRegion)
        return placeholder
    }

    /**
     * Incoming «Refine» dependencies of the element, that is, links where the element is the
     * refined supplier.
     */
    private fun refiningLinks(element: Element): List<Dependency> =
        element.get_directedRelationshipOfTarget().filterIsInstance<Dependency>()
            .filter { it.hasStereotypeNamed("Refine") }

    /**
     * A state of [stateMachine] refining [functional] («Refine»), if any.
     */
    private fun findLinkedClone(functional: State, stateMachine: StateMachine): State? =
        functional.get_directedRelationshipOfTarget().filterIsInstance<Dependency>()
            .filter { it.hasStereotypeNamed("Refine") }
            .flatMap { it.client.filterIsInstance<State>() }
            .firstOrNull { it !== functional && it.containingStateMachine() === stateMachine }

    /**
     * Unlike the public hasStereotypeNamed, this only checks the names of applied stereotypes
     * case-insensitively, with no derived-stereotype lookup.
     */
    private fun Dependency.hasStereotypeNamed(name: String): Boolean =
        appliedStereotype.any { it.name.equals(name, ignoreCase = true) }

    /**
     * Transitions of [stateMachine] already refining [original]
     * (e.g. placeholder-anchored on a previous run).
     */
    private fun findLinkedTransitionClones(
        original: Transition,
        stateMachine: StateMachine
    ): List<Transition> =
        original.get_directedRelationshipOfTarget().filterIsInstance<Dependency>()
            .filter { it.hasStereotypeNamed("Refine") }
            .flatMap { it.client.filterIsInstance<Transition>() }
            .filter { it !== original && it.containingStateMachine() === stateMachine }

    /**
     * The transition [clone] refines, if any.
     */
    private fun findLinkedOriginal(clone: Transition): Transition? =
        clone.get_directedRelationshipOfSource().filterIsInstance<Dependency>()
            .filter { it.hasStereotypeNamed("Refine") }
            .flatMap { it.supplier.filterIsInstance<Transition>() }
            .firstOrNull()

    /**
     * The walk starts at the receiver itself, so a state machine returns itself. It climbs the
     * owner chain and returns null at the root.
     */
    private fun Element.containingStateMachine(): StateMachine? {
        var current: Element? = this
        while (current != null) {
            if (current is StateMachine) return current
            current = current.owner
        }
        return null
    }

    @JvmName("containingStateMachineOf")
    private fun containingStateMachine(element: Element): StateMachine? = element.containingStateMachine()

    /**
     * Functional activities to clone with the state: entry/exit/do-activity of
     * the state and of all its descendants, activities allocated to them, the
     * effects of transitions touching them, and everything they call.
     */
    private fun collectSourceFunctions(sourceState: State): List<Activity> {
        // LinkedHashSet keeps the order in which activities were first found and drops duplicates;
        // the same ordering holds for the closure below.
        val roots = LinkedHashSet<Activity>()
        val subtreeStates = mutableListOf<State>()
        collectStates(subtreeStates, sourceState)
        subtreeStates.forEach { vertex ->
            vertex.entry.addRoot(roots)
            vertex.exit.addRoot(roots)
            vertex.doActivity.addRoot(roots)
            // Functional activities allocated to the state belong to its closure.
            roots.addAll(allocatedActivities(vertex))
            // Only transitions owned by the regions of subtree states are examined. Their effect
            // counts when either endpoint is a subtree state; pseudostate endpoints do not count
            // because subtreeStates holds States only.
            vertex.region.flatMap { it.transition }.forEach { transition ->
                val touchesSubtree = transition.source in subtreeStates ||
                    transition.target in subtreeStates
                if (touchesSubtree) {
                    transition.effect.addRoot(roots)
                }
            }
        }
        // Transitive closure over `CallBehaviorAction` calls.
        val closure = LinkedHashSet<Activity>()
        // Breadth-first walk over calls. Example: entry A calls B, and B calls A again; the queue
        // yields A, then B, then A, which closure.add rejects, so the result is [A, B] and the
        // loop ends.
        val pending = ArrayDeque<Activity>(roots)
        while (pending.isNotEmpty()) {
            val activity = pending.removeFirst()
            // The membership test stops cycles and repeated calls from expanding an activity
            // twice.
            if (closure.add(activity)) {
                activity.calledActivities().forEach { called ->
                    if (called !in closure) pending.add(called)
                }
            }
        }
        return closure.toList()
    }

    private fun Behavior?.addRoot(roots: LinkedHashSet<Activity>) {
        // Null behaviors and non-activity behaviors are ignored, as are activities outside the
        // configured function scope.
        if (this is Activity && LogicalTransitionConfig.matchesFunction(this)) {
            roots.add(this)
        }
    }

    private fun Activity.calledActivities(): List<Activity> {
        // Calls are searched in every owned element at any depth, including nested structured
        // nodes. Only called activities in function scope are returned.
        return collectDeepOwned().filterIsInstance<CallBehaviorAction>()
            .mapNotNull { it.behavior as? Activity }
            .filter { LogicalTransitionConfig.matchesFunction(it) }
            .distinct()
    }

    /**
     * Functional activities linked to the state by an `Allocate` dependency,
     * in either direction, restricted to the functional scope.
     */
    private fun allocatedActivities(vertex: State): List<Activity> {
        // Both directions are collected, so a state may be either client or supplier of the
        // «Allocate».
        val relationships = vertex.get_directedRelationshipOfSource() +
            vertex.get_directedRelationshipOfTarget()
        return relationships.filterIsInstance<Dependency>()
            .filter { dependency ->
                dependency.appliedStereotype.any { it.name.equals("Allocate", ignoreCase = true) }
            }
            .flatMap { it.client + it.supplier }
            .filterIsInstance<Activity>()
            .filter { LogicalTransitionConfig.matchesFunction(it) }
            .distinct()
    }

    /**
     * Goes through cloneClosure with reuse on, so functions already cloned into the package are
     * reused rather than copied again.
     */
    private fun cloneFunctionClosure(sourceState: State, logicalFunctionsPackage: Package): Map<Activity, Activity> =
        cloneClosure(collectSourceFunctions(sourceState), logicalFunctionsPackage)

    /**
     * Same closure walk as in collectSourceFunctions but from a single root. reuseExisting is
     * false, so every activity in the closure is copied anew.
     */
    internal fun cloneActivityClosure(root: Activity, target: Package): Map<Activity, Activity> {
        val closure = LinkedHashSet<Activity>()
        val pending = ArrayDeque<Activity>(listOf(root))
        while (pending.isNotEmpty()) {
            val activity = pending.removeFirst()
            if (closure.add(activity)) {
                pending.addAll(activity.calledActivities())
            }
        }
        return cloneClosure(closure.toList(), target, reuseExisting = false)
    }

    private fun cloneClosure(
        functions: List<Activity>,
        logicalFunctionsPackage: Package,
        reuseExisting: Boolean = true
    ): Map<Activity, Activity> {
        // clones gets the final original-to-logical map. functionsToClone holds what needs a fresh
        // copy. incompleteExisting remembers outdated clones that are to be replaced after
        // copying.
        val clones = linkedMapOf<Activity, Activity>()
        val functionsToClone = mutableListOf<Activity>()
        val incompleteExisting = linkedMapOf<Activity, Activity>()
        functions.forEach { function ->
            val existing = if (reuseExisting) findAlreadyClonedFunction(function, logicalFunctionsPackage) else null
            if (existing == null) {
                functionsToClone += function
            } else if (existing.owner === logicalFunctionsPackage && isIncompleteClone(existing, function)) {
                incompleteExisting[function] = existing
                functionsToClone += function
            } else {
                clones[function] = existing
            }
        }
        // When everything could be reused, no CloneManager runs and no diagrams are presented.
        if (functionsToClone.isEmpty()) return clones

        // Signal is registered as a filtered metaclass, and filtered elements are removed before
        // cloning. Together with collectDeepOwned skipping nested signals, this keeps signals
        // referenced rather than copied.
        val cloneManager = CloneManager("")
        // Signals stay referenced: only the functional activities are duplicated.
        cloneManager.addMetaClassToFilter(Signal::class.java)
        // Every deeply owned element of each activity is handed over, so nodes, edges, pins and
        // guards are all copied in the same pass.
        val rootsToClone = functionsToClone.flatMapTo(LinkedHashSet<Element>()) { it.collectDeepOwned() }
        cloneManager.addAllElementsToCopy(rootsToClone)
        cloneManager.removeAllFilteredElements()
        cloneManager.cloneElements(logicalFunctionsPackage)

        // The CloneManager map is keyed by id, so each activity can be looked up by the id of its
        // original.
        val cloneById = cloneManager.orignialClonedMap.entries.associate { (source, clone) ->
            source.id to clone
        }
        functionsToClone.forEach { function ->
            val clone = cloneById[function.id] as? Activity
                ?: throw IllegalStateException("[Logical Transition] Clone failed for activity ${function.humanName}")
            // Getting the source activity back would make the trace and remapping point the
            // original at itself, so the run stops here.
            if (clone === function) {
                throw IllegalStateException("[Logical Transition] CloneManager returned the source activity ${function.humanName}")
            }
            // The clone must sit directly under the logical functions package.
            if (clone.owner !== logicalFunctionsPackage) {
                clone.setOwner(logicalFunctionsPackage)
            }
            createTrace(clone, function, logicalFunctionsPackage)
            clones[function] = clone
        }
        // Runs over the full original-to-clone map so that each guard value specification is
        // looked up in that map.
        remapClonedEdgeGuards(cloneManager.orignialClonedMap)
        // Must run after the new clones are traced and stored, because callers of each outdated
        // clone are moved to its replacement.
        replaceIncompleteClones(incompleteExisting, clones)
        // Done after replacement so every call inside a clone targets the logical copy, not the
        // functional original.
        remapCallBehaviorActions(clones)
        presentFunctionDiagrams(clones.values)
        return clones
    }

    /**
     * Compares four counts position by position: nodes, edges, guarded edges and parameters.
     * Example: clone [5,4,1,2] against original [6,4,1,2] gives 5 < 6, so it is incomplete; extra
     * content in the clone never triggers replacement.
     */
    private fun isIncompleteClone(clone: Activity, original: Activity): Boolean =
        incompleteCloneContentCounts(clone).zip(incompleteCloneContentCounts(original))
            .any { (actual, expected) -> actual < expected }

    private fun replaceIncompleteClones(
        incompleteExisting: Map<Activity, Activity>,
        clones: Map<Activity, Activity>
    ) {
        val manager = ModelElementsManager.getInstance()
        incompleteExisting.forEach { (original, incompleteClone) ->
            OMFLogger.warnToUIConsole(
                "[Logical Transition] Logical function '${incompleteClone.name}' was incomplete compared to its functional activity: replaced by a new clone."
            )
            val clone = clones.getValue(original)
            // The list is copied before iterating, because setBehavior changes the very collection
            // being read.
            incompleteClone.get_callBehaviorActionOfBehavior().toList().forEach { it.setBehavior(clone) }
            // Removes the «Refine» links from the original whose client is the outdated clone,
            // leaving the new clone's trace as the only one.
            refiningLinks(original)
                .filter { link -> link.client.any { it === incompleteClone } }
                .forEach { manager.removeElement(it) }
            manager.removeElement(incompleteClone)
        }
    }

    /**
     * The order of this list must stay the same for clone and original, because isIncompleteClone
     * zips them by position.
     */
    private fun incompleteCloneContentCounts(activity: Activity): List<Int> {
        val deepOwned = activity.collectDeepOwned()
        val edges = deepOwned.filterIsInstance<ActivityEdge>()
        return listOf(
            deepOwned.count { it is ActivityNode },
            edges.size,
            edges.count { it.guard != null },
            activity.ownedParameter.size
        )
    }

    /**
     * Points each cloned edge at the clone of its original guard, when that
     * guard was cloned.
     */
    private fun remapClonedEdgeGuards(originalToClone: Map<Element, Element>) {
        // Each cloned edge gets the clone of its source edge's guard. Guards that were not cloned
        // leave the clone's guard as the copy produced it.
        if (originalToClone.isEmpty()) return
        originalToClone.forEach { (source, clone) ->
            if (source is ActivityEdge && clone is ActivityEdge) {
                source.guard?.let { guard ->
                    (originalToClone[guard] as? ValueSpecification)?.let { clone.guard = it }
                }
            }
        }
    }

    /**
     * Re-points every `CallBehaviorAction` of the cloned activities that calls
     * a cloned functional activity to its clone. Calls to activities without
     * a clone are left as they are.
     */
    private fun remapCallBehaviorActions(clonedFunctions: Map<Activity, Activity>) {
        if (clonedFunctions.isEmpty()) return
        // Matched by original id, so a call resolves to a clone when its callee's id is a key in
        // this map.
        val clonesById = clonedFunctions.entries.associate { it.key.id to it.value }
        clonedFunctions.values.forEach { clonedActivity ->
            clonedActivity.collectDeepOwned().filterIsInstance<CallBehaviorAction>().forEach { action ->
                val calledActivity = action.behavior as? Activity ?: return@forEach
                // Calls to activities without a clone, such as out-of-scope ones, keep their
                // current behavior.
                clonesById[calledActivity.id]?.let { action.setBehavior(it) }
            }
        }
    }

    private fun presentFunctionDiagrams(activities: Collection<Activity>) {
        // distinct stops an activity listed twice from being laid out twice.
        activities.distinct().forEach { activity ->
            // Reuse a diagram owned by the activity, otherwise create one,
            // then lay the activity out on it.
            val diagram = activity.ownedElement.filterIsInstance<Diagram>().firstOrNull()
                ?: ModelElementsManager.getInstance()
                    .createDiagram("SysML Activity Diagram", activity)
                    .apply { name = activity.name }
            // A layout failure is only logged on the system console, so one bad diagram never
            // aborts the clone or the other diagrams.
            try {
                ArchitectureDiagramPresenter.presentActivity(diagram, activity)
            } catch (t: Throwable) {
                OMFLogger.warnToSystemConsole(
                    "[Logical Transition] diagram presentation failed for '${activity.name}': ${t.message}"
                )
            }
        }
    }

    private fun restorePackageFunctions(
        clonedFunctions: Map<Activity, Activity>,
        logicalFunctionsPackage: Package
    ) {
        // Clones whose originals are owned by a state, region or state machine keep the owner they
        // have. All other clones are moved under the logical functions package.
        clonedFunctions.forEach { (original, clone) ->
            if (!original.isStateOwnedBehavior() && clone.owner !== logicalFunctionsPackage) {
                clone.setOwner(logicalFunctionsPackage)
            }
        }
    }

    /**
     * Tests only the direct owner, so an activity nested deeper below a state does not count as
     * state-owned.
     */
    private fun Activity.isStateOwnedBehavior(): Boolean =
        owner is State || owner is Region || owner is StateMachine

    /**
     * Clone of [original] already produced in the logical functions package and
     * traced back to it.
     */
    private fun findAlreadyClonedFunction(
        original: Activity,
        logicalFunctionsPackage: Package
    ): Activity? =
        logicalFunctionsPackage.ownedElement.filterIsInstance<Dependency>()
            .filter { trace -> trace.supplier.any { it === original } }
            .flatMap { trace -> trace.client.filterIsInstance<Activity>() }
            .firstOrNull { it !== original }

    /**
     * Allocates each functional activity to [targetBlock] with an
     * `Abstraction` («Allocate» when the profile exposes it) owned by the
     * allocations package, unless it is already allocated to the block.
     * Returns the newly allocated activities.
     */
    private fun allocateFunctionsToBlock(
        functionalActivities: Collection<Activity>,
        targetBlock: Class,
        logicalFunctionsPackage: Package
    ): List<Activity> {
        // With nothing to allocate, the allocations package is not even looked up.
        if (functionalActivities.isEmpty()) return emptyList()
        // Resolved once per call from the SysML profile of the block's project. Null means the
        // plain Abstraction fallback below.
        val allocate = SysMLProfile.getInstance(targetBlock).getAllocate()
        var allocations: Package? = null
        val added = mutableListOf<Activity>()
        functionalActivities.forEach { activity ->
            val alreadyAllocated = activity.get_directedRelationshipOfSource().filterIsInstance<Dependency>()
                .any { link -> link.hasStereotypeNamed("Allocate") && link.supplier.any { it === targetBlock } }
            if (alreadyAllocated) return@forEach
            // The allocations package is resolved lazily on the first activity that needs it and
            // cached in allocations for the rest of the loop.
            val allocationsPackage = allocations ?: run {
                // The sibling of the logical functions package is used, unless that package has no
                // package owner, in which case the allocations package goes inside it.
                val parent = logicalFunctionsPackage.owner as? Package ?: logicalFunctionsPackage
                val name = LogicalTransitionConfig.allocationsPackageName
                (parent.ownedElement.filterIsInstance<Package>().firstOrNull { it.name == name }
                    ?: SysMLFactory.getInstance().createPackage(name, parent))
            }.also { allocations = it }
            // Client is the functional activity and supplier is the block, matching the direction
            // tested in alreadyAllocated.
            val link = SysMLFactory.getInstance().getMagicDrawFactory().createAbstractionInstance()
            link.setOwner(allocationsPackage)
            link.client.add(activity)
            link.supplier.add(targetBlock)
            // Without the stereotype a bare Abstraction is still created, but the «Allocate» check
            // above will not recognise it on a later run.
            if (allocate != null) {
                StereotypesHelper.addStereotype(link, allocate)
            } else {
                OMFLogger.warnToSystemConsole(
                    "[Logical Transition] SysML 'Allocate' stereotype not found, plain Abstraction for '${activity.name}'."
                )
            }
            added += activity
        }
        return added
    }

    /**
     * Creates an `Abstraction` («Refine» when the profile exposes it) from
     * [cloned] to [original], owned by [owner].
     */
    private fun createTrace(cloned: NamedElement, original: NamedElement, owner: Element) {
        val factory = SysMLFactory.getInstance().getMagicDrawFactory()
        val abstraction = factory.createAbstractionInstance()
        // Client is the clone and supplier is the original. findLinkedClone and
        // findAlreadyClonedFunction read the supplier side, and findLinkedOriginal reads the
        // client side.
        abstraction.setOwner(owner)
        abstraction.client.add(cloned)
        abstraction.supplier.add(original)

        // Looked up from the clone's profile. Without «Refine», the trace lookups that filter on
        // that stereotype name will not see this link.
        val refine = SysMLProfile.getInstance(cloned).getRefine()
        if (refine != null) {
            StereotypesHelper.addStereotype(abstraction, refine)
        } else {
            OMFLogger.warnToSystemConsole("[Logical Transition] SysML 'Refine' stereotype not found, plain Abstraction created.")
        }
    }

    /**
     * Collects a set of names, so trigger order and repeated signals do not affect the comparison.
     * Non-signal triggers are ignored.
     */
    private fun signalNamesOnTransition(transition: Transition): Set<String> =
        transition.trigger.mapNotNull { (it.event as? SignalEvent)?.signal?.name }.toSet()

    /**
     * Copies the signal-event triggers of [source] onto [clone], reusing the
     * same events (signals are not cloned).
     */
    private fun cloneSignalTriggers(source: Transition, clone: Transition, factory: ElementsFactory) {
        // Each clone trigger gets the source trigger's own event, so events and their signals are
        // shared, not duplicated. Non-signal triggers are dropped.
        source.trigger.forEach { trigger ->
            if (trigger.event is SignalEvent) {
                val triggerClone = factory.createTriggerInstance()
                triggerClone.setEvent(trigger.event)
                clone.trigger.add(triggerClone)
            }
        }
    }

    private fun cloneState(
        source: State,
        targetRegion: Region,
        clonedFunctions: Map<Activity, Activity>,
        vertexMap: MutableMap<Vertex, Vertex>
    ): State {
        // Creates the state, places it, and records it in vertexMap before recursing, so nested
        // clones are registered in pre-order.
        val factory = SysMLFactory.getInstance().getMagicDrawFactory()
        val clone = factory.createStateInstance()
        clone.name = source.name
        clone.setOwner(targetRegion)
        vertexMap[source] = clone

        // same stereotypes as the source
        source.appliedStereotype.forEach { StereotypesHelper.addStereotype(clone, it) }

        // Built per call and per nested state, from the same clonedFunctions map.
        val clonesById = clonedFunctions.entries.associate { it.key.id to it.value }
        // An entry, exit or do behavior without a clone stays unset on the clone rather than
        // pointing back to the functional activity.
        cloneStateWire(clonesById, source.entry)?.let { clone.entry = it }
        cloneStateWire(clonesById, source.exit)?.let { clone.setExit(it) }
        cloneStateWire(clonesById, source.doActivity)?.let { clone.setDoActivity(it) }

        // Regions are rebuilt one to one under the clone, keeping their names.
        source.region.forEach { sourceRegion ->
            val regionClone = factory.createRegionInstance()
            regionClone.name = sourceRegion.name
            regionClone.setOwner(clone)
            sourceRegion.subvertex.forEach { vertex ->
                when (vertex) {
                    is FinalState -> {
                        // FinalState must be matched before State because it is a State subtype;
                        // otherwise it would be copied as a plain state.
                        val finalClone = factory.createFinalStateInstance()
                        finalClone.name = vertex.name
                        finalClone.setOwner(regionClone)
                        vertexMap[vertex] = finalClone
                    }
                    is State -> cloneState(vertex, regionClone, clonedFunctions, vertexMap)
                    is Pseudostate -> {
                        val pseudoClone = factory.createPseudostateInstance()
                        pseudoClone.name = vertex.name
                        // The kind is copied so initial, choice and other pseudostates keep their
                        // meaning. Vertices matching none of these branches are not cloned and
                        // stay out of vertexMap.
                        pseudoClone.kind = vertex.kind
                        pseudoClone.setOwner(regionClone)
                        vertexMap[vertex] = pseudoClone
                    }
                }
            }
        }
        return clone
    }

    /**
     * Clone of the activity [behavior] refers to, or null (with a warning when
     * the activity has no clone).
     */
    private fun cloneStateWire(cloneByOriginalId: Map<String, Activity>, behavior: Behavior?): Behavior? {
        // A behavior that is not an Activity returns null silently. The warning is only for
        // activities that lack a clone.
        val activity = behavior as? Activity ?: return null
        val mapped = cloneByOriginalId[activity.id]
        if (mapped == null) {
            OMFLogger.warnToSystemConsole(
                "[Logical Transition] No clone for ${activity.humanName}, behavior left unset on the cloned state."
            )
        }
        return mapped
    }

    private fun cloneInternalTransitions(
        sourceState: State,
        vertexMap: Map<Vertex, Vertex>,
        clonedFunctions: Map<Activity, Activity>
    ): List<Transition> {
        val clones = mutableListOf<Transition>()
        val factory = SysMLFactory.getInstance().getMagicDrawFactory()
        val sourceRegions = mutableListOf<Region>()
        // All regions of sourceState and of its nested states, so every transition inside the
        // subtree is visited.
        collectRegions(sourceState, sourceRegions)
        // The containing region holds self-transitions of sourceState; only mapped endpoints are cloned.
        (sourceState.owner as? Region)?.let { sourceRegions += it }
        sourceRegions.forEach { sourceRegion ->
            sourceRegion.transition.forEach { transition ->
                val source = vertexMap[transition.source] ?: return@forEach
                val target = vertexMap[transition.target] ?: return@forEach
                // The clone goes in the region owning the cloned source vertex, mirroring where
                // the source transition usually sits.
                val region = source.owner as? Region ?: return@forEach
                val clone = factory.createTransitionInstance()
                clone.name = transition.name
                clone.setOwner(region)
                clone.source = source
                clone.target = target
                // Unlike cloneSignalTriggers, every trigger is copied here whatever its event
                // kind, and each new trigger reuses the original event.
                transition.trigger.forEach { trigger ->
                    val triggerClone = factory.createTriggerInstance()
                    triggerClone.setEvent(trigger.event)
                    clone.trigger.add(triggerClone)
                }
                (transition.effect as? Activity)?.let { effect ->
                    clonedFunctions.entries.firstOrNull { it.key.id == effect.id }?.let { clone.effect = it.value }
                }
                // Guards get their own Constraint owned by the clone, so the two transitions never
                // share a guard.
                transition.guard?.let { clone.guard = cloneGuard(it, clone) }
                clones += clone
            }
        }
        return clones
    }

    /**
     * Copies a transition guard onto the cloned transition: a new `Constraint`
     * with the same name, an opaque expression with the same body/language,
     * and the same constrained elements. The source constraint is not altered.
     */
    private fun cloneGuard(guard: Constraint, clonedTransition: Transition): Constraint {
        val factory = SysMLFactory.getInstance().getMagicDrawFactory()
        val constraintClone = factory.createConstraintInstance()
        // Name, opaque body and language and constrained elements are copied. The specification is
        // copied only when it is an OpaqueExpression, and constrainedElement still points at the
        // same elements.
        constraintClone.name = guard.name
        constraintClone.setOwner(clonedTransition)

        val sourceSpecification = guard.specification
        if (sourceSpecification is OpaqueExpression) {
            val specificationClone = factory.createOpaqueExpressionInstance()
            specificationClone.setOwner(constraintClone)
            specificationClone.body.addAll(sourceSpecification.body)
            specificationClone.language.addAll(sourceSpecification.language)
            constraintClone.setSpecification(specificationClone)
        }
        constraintClone.constrainedElement.addAll(guard.constrainedElement)
        return constraintClone
    }

    private fun collectRegions(state: State, regions: MutableList<Region>) {
        regions.addAll(state.region)
        // Depth-first: the state's own regions come before those of its nested states.
        state.region.flatMap { it.subvertex }.filterIsInstance<State>().forEach { collectRegions(it, regions) }
    }

    private fun getOrCreateLogicalFunctionsPackage(targetBlock: Class): Package {
        // The nearest enclosing package is used, otherwise the direct owner. A block with no owner
        // at all stops the run before anything is created.
        val parent = nearestPackage(targetBlock) ?: targetBlock.owner
            ?: throw IllegalStateException("Target block ${targetBlock.humanName} has no owner package")
        val packageName = LogicalTransitionConfig.logicalFunctionsPackageName
        // An existing package with the configured name under the parent is reused, so repeated
        // runs on blocks in the same package share one logical functions package.
        val packageElement = parent.ownedElement.filterIsInstance<Package>().firstOrNull { it.name == packageName }
            ?: SysMLFactory.getInstance().createPackage(packageName, parent)

        // The stereotype is optional: when it is not found in the project the package stays
        // unstereotyped.
        val stereotype = findStereotypeByName("logical function package")
        if (stereotype != null && !StereotypesHelper.hasStereotypeOrDerived(packageElement, stereotype)) {
            StereotypesHelper.addStereotype(packageElement, stereotype)
        }
        return packageElement
    }

    /**
     * Starts from the owner, so the element itself is never returned even if it is a Package.
     */
    private fun nearestPackage(element: Element): Package? {
        var owner = element.owner
        while (owner != null) {
            if (owner is Package) return owner
            owner = owner.owner
        }
        return null
    }

    /**
     * Pre-order list of sourceState and all nested states. Pseudostates are not included.
     */
    private fun collectStates(states: MutableList<State>, state: State) {
        states += state
        state.region.flatMap { it.subvertex }.filterIsInstance<State>().forEach { collectStates(states, it) }
    }

    /**
     * Includes the receiver itself, followed by its owned elements in depth-first order.
     */
    private fun Element.collectDeepOwned(): List<Element> {
        val result = LinkedHashSet<Element>()
        fun visit(element: Element, isRoot: Boolean) {
            // Signals below the root are skipped: they stay referenced, never cloned.
            if (!isRoot && element is Signal) return
            // A repeated element is not visited again, so its subtree is not walked twice.
            if (!result.add(element)) return
            element.ownedElement.forEach { visit(it, false) }
        }
        visit(this, true)
        return result.toList()
    }

    /**
     * Recurses into nested packages, so stereotypes in sub-packages of a profile are found too.
     */
    private fun stereotypesOf(packageElement: Package): Sequence<Stereotype> {
        return packageElement.ownedStereotype.asSequence() +
            packageElement.nestedPackage.asSequence().flatMap { stereotypesOf(it) }
    }

    /**
     * Case-insensitive search across all profiles, where the first match wins. When nothing
     * matches, it falls back to the library's own project-wide lookup by name. Without a project
     * it returns null.
     */
    fun findStereotypeByName(name: String): Stereotype? {
        val project = OMFUtils.getProject() ?: return null
        return StereotypesHelper.getAllProfiles(project)
            .asSequence()
            .flatMap { profile -> stereotypesOf(profile) }
            .firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: findStereotypeByName(project, name)
    }

    private fun findStereotypeByName(project: Project, name: String): Stereotype? {
        return StereotypesHelper.getStereotype(project, name)
    }

    /**
     * Holds the root, every nested state and every non-state vertex such as pseudostates. Used as
     * the boundary test for external transitions.
     */
    private fun collectSubtreeVertices(root: State): Set<Vertex> {
        val result = mutableSetOf<Vertex>()
        fun visit(state: State) {
            result += state
            state.region.flatMap { it.subvertex }.forEach { vertex ->
                if (vertex is State) visit(vertex) else result += vertex
            }
        }
        visit(root)
        return result
    }

    /**
     * Every region of the machine, nested ones included, so transitions at any depth are scanned.
     */
    private fun collectAllRegions(stateMachine: StateMachine): List<Region> {
        val result = mutableListOf<Region>()
        fun visit(region: Region) {
            result += region
            region.subvertex.filterIsInstance<State>().forEach { sub ->
                sub.region.forEach { visit(it) }
            }
        }
        stateMachine.region.forEach { visit(it) }
        return result
    }

    /**
     * True when at least one trigger is a SignalEvent. Other triggers on the same transition do
     * not matter.
     */
    private fun hasSignalTrigger(transition: Transition): Boolean =
        transition.trigger.any { it.event is SignalEvent }

}
