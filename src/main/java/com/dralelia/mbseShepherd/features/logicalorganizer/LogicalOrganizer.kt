/*
 * Files the contents of a logical layer into a fixed package layout: each logical component goes
 * into its own folder under the components package, the functions reached from its state machine
 * do-activities go into a functions package inside that folder, and interfaces and signals go into
 * their own packages under the layer. A call to organize either re-organizes whole selected layer
 * roots through organizeLayer or groups loose selected elements by their layer and handles them
 * through organizeSelection. Both paths first build an Index of the layer in one model pass, then
 * claimFunctions decides which component owns each shared function, and placement runs through
 * componentFolder, ensurePackage and relocate. Every move, skip and warning is counted in a
 * Report, which publish prints to the UI console once at the end.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.dralelia.mbseShepherd.features.layerstereotypes.LayerKind
import com.dralelia.mbseShepherd.features.layerstereotypes.LayerStereotypesConfig
import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdinterfaces.Interface
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Association
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Organization logic for the "Organize Logical Layer" action.
 *
 * Each logical component is moved into its own folder (a package carrying the
 * «logical component package» stereotype) under the components package of its
 * logical layer. The functions a component reaches through the do-activities of
 * its state machines are filed in a functions package («logical function package»)
 * inside that folder. Interfaces go to an interfaces package («logical interface
 * package») and signals to a signals package.
 *
 * The action also accepts a selection of mixed logical elements (interfaces,
 * signals, logical components, functions); each selected element is filed
 * under its own logical layer. Elements inside a logical layer that is itself
 * selected are handled by organizing that whole layer. State machine elements
 * never move on their own.
 */
object LogicalOrganizer {

    /**
     * Per-call tally passed through every placement method; counters are bumped only after a move
     * is confirmed by re-reading the owner, and publish turns the totals into one summary line.
     */
    internal class Report {
        /**
         * Insertion-ordered set, so a layer organized both as a root and through a selection is
         * named once, in the order it was first handled.
         */
        val layerNames = linkedSetOf<String>()
        var componentsMoved = 0
        var functionsMoved = 0
        var interfacesMoved = 0
        var signalsMoved = 0
        /**
         * Elements whose owner was already the target package, counted by relocate and
         * placeFunction instead of a move.
         */
        var already = 0
        /**
         * Selected elements that belong to no logical layer or match none of the four organizable
         * kinds.
         */
        var skipped = 0
        val warnings = arrayListOf<String>()
    }

    /** Stereotype names already reported as missing, so each is reported once. */
    private val missingPackageStereotypeNames = HashSet<String>()

    /**
     * True when [element] is the logical layer root, a logical component,
     * function (activity), interface, or signal under a logical layer—i.e. what
     * "Organize Logical Layer" can file. Non-matching elements are skipped (and
     * notified) on organize.
     */
    fun isOrganizable(element: Element): Boolean {
        // A layer root counts as organizable before any stereotype lookup, because organize
        // handles it as a whole.
        if (isLogicalLayerRoot(element)) return true
        // Anything whose nearest layer package is another layer, or that sits under no layer at
        // all, is rejected here.
        if (logicalLayerOf(element) == null) return false
        // Stereotypes are looked up by name on every call; hasStereotype still matches by name
        // when the lookup returns null.
        val stereotypes = resolveStereotypes()
        return when (element) {
            is Signal -> true
            is Interface -> true
            is Activity -> isLogicalFunction(element, stereotypes)
            is Class -> isInterface(element) || isLogicalComponent(element, stereotypes)
            else -> false
        }
    }

    /**
     * @param selected The selected logical elements.
     */
    fun organize(selected: List<Element>) {
        // A fresh Report per call, so counts never carry over between runs.
        val report = Report()
        val stereotypes = resolveStereotypes()
        // Duplicate selections would otherwise be counted twice in skipped or relocated twice.
        val normalized = selected.distinct()

        // Selected packages that are their own logical layer are organized completely rather than
        // element by element.
        val layersForFullOrganize = normalized.filterIsInstance<Package>()
            .filter(::isLogicalLayerRoot)
            .distinct()
        // Architecture candidate packages under each layer are organized as separate units, since
        // walk never enters them; distinct avoids organizing a candidate twice when two selected
        // layers reach it.
        val layersToFullyOrganize = layersForFullOrganize
            .flatMap { layer -> listOf(layer) + candidatesUnder(layer) }
            .distinct()
        for (layer in layersToFullyOrganize) {
            organizeLayer(layer, stereotypes, report)
        }

        // Drop selected layer roots, and anything inside them, that were fully organized.
        val remaining = normalized.filter { element ->
            layersForFullOrganize.none { it == element || isWithin(element, it) }
        }
        // Linked map keeps layers in the order their first selected element appeared, which is the
        // order they appear in the summary.
        val byLayer = LinkedHashMap<Package, MutableList<Element>>()
        for (element in remaining) {
            // An element with no logical layer, for example one under a package stereotyped for
            // another layer, cannot be filed and only adds to skipped.
            val layer = logicalLayerOf(element)
            if (layer == null) {
                report.skipped += 1
                continue
            }
            byLayer.getOrPut(layer) { mutableListOf() }.add(element)
        }
        for ((layer, elements) in byLayer) {
            report.layerNames += nameOf(layer)
            organizeSelection(layer, elements, stereotypes, report)
        }

        // Printed once after every layer is done, so warnings from all layers arrive together.
        publish(report)
    }

    private fun organizeLayer(layer: Package, stereotypes: Stereotypes, report: Report) {
        // Recorded before any work so the summary names the layer even when nothing moves.
        report.layerNames += nameOf(layer)
        val index = buildIndex(layer, stereotypes)
        // Ownership is decided across all components of the layer before any move, so a shared
        // function is moved at most once.
        val functionsByComponent = claimFunctions(index.components, index, report)

        for (component in index.components) {
            placeComponent(component, layer, stereotypes, functionsByComponent, index, report)
        }

        // The interfaces package is created only when the layer actually holds an interface, so
        // organizing never adds empty packages.
        if (index.interfaces.isNotEmpty()) {
            val interfacesPackage = ensurePackage(
                layer,
                LogicalOrganizerConfig.interfacesPackageName,
                OrganizerPackageStereotype.INTERFACES
            )
            for (element in index.interfaces) {
                relocate(element, interfacesPackage, report) { report.interfacesMoved += 1 }
            }
        }
        if (index.signals.isNotEmpty()) {
            // No kind is passed, so the signals package gets no organizer stereotype.
            val signalsPackage = ensurePackage(layer, LogicalOrganizerConfig.signalsPackageName)
            for (signal in index.signals) {
                relocate(signal, signalsPackage, report) { report.signalsMoved += 1 }
            }
        }
    }

    private fun organizeSelection(
        layer: Package,
        elements: List<Element>,
        stereotypes: Stereotypes,
        report: Report
    ) {
        // Each list is filtered independently from the same selection; whatever matches none of
        // them is counted as skipped just below.
        val components = elements.filter { isLogicalComponent(it, stereotypes) }.filterIsInstance<Class>()
        val functions = elements
            .filter { it is Activity && isLogicalFunction(it, stereotypes) }
            .filterIsInstance<Activity>()
        val interfaces = elements.filter { isInterface(it) }
        val signals = elements.filterIsInstance<Signal>()
        // Example: five selected elements of which two are components, one is an interface and one
        // a signal leaves one skipped.
        report.skipped += elements.size - components.size - functions.size - interfaces.size - signals.size

        // The Index is the costly full walk of the layer, so it is built only when a component or
        // function was selected.
        val index = if (components.isNotEmpty() || functions.isNotEmpty()) buildIndex(layer, stereotypes) else null

        if (components.isNotEmpty() && index != null) {
            // Only the selected components compete for functions here, but claimFunctions still
            // consults every component of the layer to detect sharing.
            val functionsByComponent = claimFunctions(components, index, report)
            for (component in components) {
                placeComponent(component, layer, stereotypes, functionsByComponent, index, report)
            }
        }

        if (index != null) {
            for (function in functions) {
                // A selected function already reachable from a selected component was handled in
                // the component pass above, including when claimFunctions left it in place.
                val alreadyFiled =
                    components.any { component -> index.functionsByComponent[component].orEmpty().contains(function) }
                if (!alreadyFiled) fileSingleFunction(function, layer, index, stereotypes, report)
            }
        }

        if (interfaces.isNotEmpty()) {
            val interfacesPackage = ensurePackage(
                layer,
                LogicalOrganizerConfig.interfacesPackageName,
                OrganizerPackageStereotype.INTERFACES
            )
            for (element in interfaces) {
                relocate(element, interfacesPackage, report) { report.interfacesMoved += 1 }
            }
        }
        if (signals.isNotEmpty()) {
            val signalsPackage = ensurePackage(layer, LogicalOrganizerConfig.signalsPackageName)
            for (signal in signals) {
                relocate(signal, signalsPackage, report) { report.signalsMoved += 1 }
            }
        }
    }

    /**
     * Assigns each function reached by [candidates] to one component. A function
     * used by several components of the layer goes to the one that contains it;
     * when that component is not among [candidates], the function is left where it is.
     */
    private fun claimFunctions(
        candidates: List<Class>,
        index: Index,
        report: Report
    ): Map<Class, List<Activity>> {
        // Linked map, so the first candidate in list order claims a function reached by several
        // candidates.
        val claim = linkedMapOf<Activity, Class>()
        for (component in candidates) {
            for (function in index.functionsByComponent[component].orEmpty()) {
                if (!claim.containsKey(function)) claim[function] = component
            }
        }

        val dropped = mutableListOf<Activity>()
        for (function in claim.keys.toList()) {
            // Sharing is judged against every component of the layer, not only the candidates.
            val refs = index.components.filter { index.functionsByComponent[it].orEmpty().contains(function) }
            if (refs.size <= 1) continue
            // Walks up the ownership chain to the nearest enclosing component that also uses the
            // function. Example: candidates A and B, layer components A, B and C, and f used by A
            // and C but owned inside C; A claims f first, C is found here, C is not a candidate,
            // so f is dropped and stays under C with a warning.
            val contained = generateSequence(function.owner) { it.owner }
                .filterIsInstance<Class>()
                .firstOrNull { it in refs }
            if (contained != null && contained in candidates) {
                claim[function] = contained
            } else if (contained != null) {
                dropped += function
                report.warnings +=
                    "'${nameOf(function)}' stays under '${nameOf(contained)}' (also used by ${
                        refs.filter { it != contained }.joinToString { "'${nameOf(it)}'" }
                    })."
            } else {
                // No user of the function contains it, so the first claimer keeps it and the
                // sharing is only reported.
                report.warnings +=
                    "'${nameOf(function)}' is used by ${
                        refs.joinToString { "'${nameOf(it)}'" }
                    }; filed under '${nameOf(claim.getValue(function))}'."
            }
        }
        // Removal is deferred to after the loop because the loop iterates a snapshot of the keys
        // and reads claim values in warnings.
        for (function in dropped) claim.remove(function)

        // Inverts function to component into component to its list of functions; components that
        // claimed nothing are absent and callers read them with orEmpty.
        return claim.entries.groupBy({ it.value }, { it.key })
    }

    private fun placeComponent(
        component: Class,
        layer: Package,
        stereotypes: Stereotypes,
        functionsByComponent: Map<Class, List<Activity>>,
        index: Index,
        report: Report
    ) {
        // May create, reuse or adopt a package, and may move a home package under the components
        // package before the component itself moves.
        val folder = componentFolder(component, layer, stereotypes)
        relocate(component, folder, report) { report.componentsMoved += 1 }
        // If the component could not be moved into its folder, its functions are left alone rather
        // than filed into a folder the component does not own.
        if (component.owner != folder) return
        fileFunctions(component, folder, functionsByComponent, index, report)
    }

    private fun fileFunctions(
        component: Class,
        folder: Package,
        functionsByComponent: Map<Class, List<Activity>>,
        index: Index,
        report: Report
    ) {
        val functions = functionsByComponent[component].orEmpty()
        // A function owned by another function in the same list moves along with that owner, so
        // only top-level ones are placed.
        val sharedOwners = functions.toSet()
        val toPlace = functions.filter { function ->
            function.owner !in sharedOwners && !isStateOwnedBehavior(function)
        }
        // Returns before ensurePackage so a component with nothing to file gets no empty functions
        // package.
        if (toPlace.isEmpty()) return
        val functionsPackage = ensurePackage(
            folder,
            LogicalOrganizerConfig.functionsPackageName,
            OrganizerPackageStereotype.FUNCTIONS
        )
        for (function in toPlace) {
            placeFunction(function, functionsPackage, index.doLinks[function].orEmpty(), report)
        }
    }

    private fun fileSingleFunction(
        activity: Activity,
        layer: Package,
        index: Index,
        stereotypes: Stereotypes,
        report: Report
    ) {
        // Components whose state machines reach this activity, taken from the Index rather than
        // from the selection.
        val componentsReferencing =
            index.components.filter { component ->
                index.functionsByComponent[component].orEmpty().contains(activity)
            }
        val containingComponent =
            generateSequence(activity.owner) { it.owner }
                .filterIsInstance<Class>()
                .firstOrNull { isLogicalComponent(it, stereotypes) }

        val host: Class? =
            when {
                componentsReferencing.size == 1 -> componentsReferencing.single()
                componentsReferencing.size > 1 ->
                    containingComponent?.takeIf { it in componentsReferencing } ?: componentsReferencing.first()
                containingComponent != null -> containingComponent
                else -> null
            }

        if (host == null) {
            report.warnings +=
                "'${nameOf(activity)}' is not reached from a logical component " +
                    "(STM state do activity, or containment). Left in place."
            return
        }
        if (componentsReferencing.size > 1) {
            report.warnings +=
                "'${nameOf(activity)}' is used by ${
                    componentsReferencing.joinToString { "'${nameOf(it)}'" }
                }; filed under '${nameOf(host)}'."
        }

        // The host component is put into its folder first, because the functions package lives
        // inside that folder.
        val folder = componentFolder(host, layer, stereotypes)
        relocate(host, folder, report) { report.componentsMoved += 1 }
        if (host.owner != folder) return
        // Checked after the host is filed, so a state-owned activity still gets its component
        // organized but is not moved itself.
        if (isStateOwnedBehavior(activity)) return
        val functionsPackage = ensurePackage(
            folder,
            LogicalOrganizerConfig.functionsPackageName,
            OrganizerPackageStereotype.FUNCTIONS
        )
        placeFunction(activity, functionsPackage, index.doLinks[activity].orEmpty(), report)
    }

    private fun isStateOwnedBehavior(activity: Activity): Boolean {
        // Ownership by any part of a state machine, not only by the state whose do-activity it is.
        val owner = activity.owner
        return owner is State || owner is Region || owner is StateMachine
    }

    /**
     * Moves [activity] into [functionsPackage] while keeping state do-activities
     * attached; the do-activity assignments are re-applied after each move.
     */
    private fun placeFunction(
        activity: Activity,
        functionsPackage: Package,
        attachedStates: List<State>,
        report: Report
    ) {
        // Guards callers that did not filter state-owned activities, such as fileSingleFunction's
        // callers in future paths.
        if (isStateOwnedBehavior(activity)) return

        // Captured before the move to decide at the end between a move and an already-placed
        // count.
        val originalOwner = activity.owner
        if (originalOwner != functionsPackage) {
            activity.owner = functionsPackage
        }
        // Re-points every state that had this activity as its do-activity, in case changing the
        // owner detached them.
        restoreDoActivities(activity, attachedStates)

        // Re-applying a do-activity can pull the activity back under its state, so the owner is
        // set and the links restored one more time.
        if (activity.owner != functionsPackage) {
            activity.owner = functionsPackage
            restoreDoActivities(activity, attachedStates)
        }

        // After two attempts the activity is reported and not counted as moved or placed.
        if (activity.owner != functionsPackage) {
            report.warnings += "'${nameOf(activity)}' could not be placed in '${functionsPackage.name}' " +
                "(it stayed with its state)."
            return
        }

        // States still not pointing at the activity after both attempts are reported, but the move
        // itself is kept and counted.
        val broken = attachedStates.filter { it.doActivity != activity }
        if (broken.isNotEmpty()) {
            report.warnings +=
                "Do activity of ${
                    broken.joinToString { "'${nameOf(it)}'" }
                } no longer points at '${nameOf(activity)}'."
        }

        if (originalOwner == functionsPackage) report.already += 1 else report.functionsMoved += 1
    }

    private fun restoreDoActivities(activity: Activity, attachedStates: List<State>) {
        for (state in attachedStates) {
            // Assigned only when different, so states already correct are not touched.
            if (state.doActivity != activity) state.doActivity = activity
        }
    }

    /** Everything [organize] needs about a layer, gathered in one model pass. */
    private class Index(
        val components: List<Class>,
        val interfaces: List<Element>,
        val signals: List<Signal>,
        val functionsByComponent: Map<Class, Set<Activity>>,
        val doLinks: Map<Activity, List<State>>
    )

    /**
     * One subtree walk collecting components, interfaces and signals; then one
     * bounded walk per component collecting its functions.
     */
    private fun buildIndex(layer: Package, stereotypes: Stereotypes): Index {
        /**
         * Keyed by element so a component visited twice in the walk is stored once while keeping
         * walk order.
         */
        val components = linkedMapOf<Element, Class>()
        val interfaces = mutableListOf<Element>()
        val signals = mutableListOf<Signal>()

        /**
         * Each element is tested in order: an interface block is never also taken as a component
         * or signal.
         */
        walk(layer) { element ->
            when {
                isInterface(element) -> interfaces += element
                element is Signal -> signals += element
                isLogicalComponent(element, stereotypes) -> components[element] = element as Class
            }
        }

        val functionsByComponent = linkedMapOf<Class, Set<Activity>>()
        val doLinks = mutableMapOf<Activity, MutableList<State>>()

        for (component in components.values) {
            // Each component gets its own bounded walk through its state machines; do-links from
            // all components are merged, so one activity can list states of several components.
            val (functions, links) = functionsOf(component, layer, stereotypes)
            functionsByComponent[component] = functions
            for ((activity, states) in links) doLinks.getOrPut(activity) { mutableListOf() }.addAll(states)
        }

        return Index(
            components = components.values.toList(),
            interfaces = interfaces,
            signals = signals,
            functionsByComponent = functionsByComponent,
            doLinks = doLinks.mapValues { it.value.toList() }
        )
    }

    /**
     * Functions a component is allowed to organize: direct state do-activities
     * and any logical functions nested beneath them. Shared activities are
     * filed once; the caller decides ownership arbitration.
     */
    private fun functionsOf(
        component: Class,
        layer: Package,
        stereotypes: Stereotypes
    ): Pair<Set<Activity>, Map<Activity, List<State>>> {
        // Linked set keeps discovery order and files an activity reached through several states
        // once.
        val functions = linkedSetOf<Activity>()
        val doLinks = linkedMapOf<Activity, MutableList<State>>()

        for (stateMachine in stateMachinesOf(component)) {
            for (state in statesOf(stateMachine)) {
                // States without a do-activity, or whose do-activity is not an Activity,
                // contribute nothing.
                val doActivity = state.doActivity as? Activity ?: continue
                doLinks.getOrPut(doActivity) { mutableListOf() }.add(state)
                // The found set is shared across all states of the component, so a function
                // reached from two states is collected once.
                collectFromDoActivity(doActivity, layer, stereotypes, functions)
            }
        }
        return functions to doLinks.mapValues { it.value.toList() }
    }

    /**
     * Collects [root] and anything logical nested beneath it—owned activities,
     * CallBehavior targets—without crossing the layer boundary.
     */
    private fun collectFromDoActivity(
        root: Activity,
        layer: Package,
        stereotypes: Stereotypes,
        found: MutableSet<Activity>
    ) {
        // Per-root guard against cycles, since CallBehavior targets can lead back to an activity
        // already visited.
        val seen = HashSet<Activity>()

        fun consider(activity: Activity, isDoActivity: Boolean) {
            fun descend(element: Element) {
                for (child in element.ownedElement) {
                    when (child) {
                        is Activity -> consider(child, isDoActivity = false)
                        is CallBehaviorAction -> {
                            (child.behavior as? Activity)?.let { consider(it, isDoActivity = false) }
                            // The action's own owned elements are searched too, in addition to its
                            // called behaviour.
                            descend(child)
                        }
                        else -> descend(child)
                    }
                }
            }

            if (!seen.add(activity)) return
            // An activity outside this logical layer is neither collected nor descended into,
            // which bounds the walk to the layer.
            if (!isWithin(activity, layer)) return
            // The do-activity itself is always collected; nested activities are collected only
            // when they carry the logical function stereotype, but unstereotyped ones are still
            // descended into.
            if (isDoActivity || isLogicalFunction(activity, stereotypes)) found += activity
            descend(activity)
        }

        // Only the root is treated as a do-activity; everything reached from it goes through the
        // stereotype test.
        consider(root, isDoActivity = true)
    }

    /** State machines of [block]: its classifier behaviour and those owned beneath it. */
    private fun stateMachinesOf(block: Class): List<StateMachine> {
        // Linked set so a classifier behaviour that is also owned beneath the block is listed
        // once.
        val found = linkedSetOf<StateMachine>()
        block.classifierBehavior?.let { if (it is StateMachine) found += it }

        fun walk(element: Element) {
            for (child in element.ownedElement) {
                when (child) {
                    is StateMachine -> found += child
                    // Other behaviours are not searched internally.
                    is Behavior -> Unit
                    else -> walk(child)
                }
            }
        }
        // Starts at the block's own owned elements, including nested classes and packages.
        walk(block)
        return found.toList()
    }

    /** All states of [stateMachine], including those under submachine states/regions. */
    private fun statesOf(stateMachine: StateMachine): List<State> {
        val states = mutableListOf<State>()
        // Guards against a submachine that refers, directly or through others, back to a machine
        // already walked.
        val seen = HashSet<StateMachine>()

        fun walk(machine: StateMachine) {
            fun walkRegion(region: Region) {
                for (vertex in region.subvertex) {
                    if (vertex is State) {
                        states += vertex
                        // Nested regions of composite states and the regions of a referenced
                        // submachine are both searched for further states.
                        for (nested in vertex.region) walkRegion(nested)
                        vertex.submachine?.let { walk(it) }
                    }
                }
            }

            if (!seen.add(machine)) return
            for (region in machine.region) walkRegion(region)
        }
        walk(stateMachine)
        return states
    }

    /** Packages beneath [root] that are architecture candidates, without entering other layers. */
    private fun candidatesUnder(root: Package): List<Package> {
        val found = mutableListOf<Package>()
        // Used as a stack: removeLast makes this a depth-first walk.
        val visit = ArrayDeque<Element>()
        visit.addAll(root.ownedElement)
        while (visit.isNotEmpty()) {
            val element = visit.removeLast()
            // Non-package elements and other layers' packages end the descent, so only package
            // chains are explored.
            if (element is Package && !isOtherLayerBoundary(element)) {
                // Candidates are both collected and descended into, so nested candidates are
                // returned too.
                if (LayerStereotypesConfig.isArchitectureCandidate(element)) found += element
                visit.addAll(element.ownedElement)
            }
        }
        return found
    }

    /**
     * Depth-first walk of everything owned under [layer], skipping packages of
     * other layers and architecture candidate packages.
     */
    private fun walk(layer: Package, visitor: (Element) -> Unit) {
        // Stack-based depth-first walk, which avoids deep recursion on large models.
        val visit = ArrayDeque<Element>()
        visit.addAll(layer.ownedElement)
        while (visit.isNotEmpty()) {
            val element = visit.removeLast()
            // A skipped package is not visited and its contents are never pushed, so the whole
            // subtree is excluded.
            if (element is Package &&
                (isOtherLayerBoundary(element) || LayerStereotypesConfig.isArchitectureCandidate(element))
            ) continue
            // The visitor sees packages too, which is why buildIndex tests kinds rather than
            // assuming leaf elements.
            visitor(element)
            visit.addAll(element.ownedElement)
        }
    }

    /**
     * Either stereotype may be null when the profile lookup finds nothing; name matching in
     * hasStereotype then still applies.
     */
    internal data class Stereotypes(
        val component: Stereotype?,
        val function: Stereotype?
    )

    private fun resolveStereotypes(): Stereotypes =
        Stereotypes(
            LogicalTransitionService.findStereotypeByName("Logical Component"),
            LogicalTransitionService.findStereotypeByName("Logical Function")
        )

    private fun isLogicalLayerRoot(element: Element): Boolean =
        element is Package && logicalLayerOf(element) == element

    /**
     * The nearest enclosing Package that represents the logical layer, found by
     * layer stereotype or else by name, or null when another layer comes first.
     */
    private fun logicalLayerOf(element: Element): Package? {
        // Starts at the element itself, so a package can be its own layer.
        var current: Element? = element
        while (current != null) {
            if (current is Package) {
                val stereotyped = LayerStereotypesConfig.layerOf(current, false)
                if (stereotyped == LayerKind.LOGICAL) return current
                // A package stereotyped for another layer ends the search, so elements inside it
                // never belong to an enclosing logical layer.
                if (stereotyped != null) return null
                // Without a layer stereotype, a package whose name matches a layer kind decides in
                // the same way.
                layerNameKind(current)?.let { kind ->
                    return if (kind == LayerKind.LOGICAL) current else null
                }
            }
            current = current.owner
        }
        return null
    }

    private fun layerNameKind(pkg: Package): LayerKind? {
        // Null names become empty, and hyphens and underscores become spaces. Example: a package
        // named "Foo_Layer" becomes "foo layer" and matches a kind whose displayName is "Foo".
        val key = (pkg.name ?: "").lowercase().replace('-', ' ').replace('_', ' ').trim()
        return LayerKind.entries.firstOrNull { kind ->
            val label = kind.displayName.lowercase()
            key == label || key == "$label layer" || key == "$label analysis"
        }
    }

    private fun isOtherLayerBoundary(pkg: Package): Boolean {
        val stereotyped = LayerStereotypesConfig.layerOf(pkg, false)
        // The layer stereotype takes precedence over the name.
        if (stereotyped != null) return stereotyped != LayerKind.LOGICAL
        // A package whose name matches no layer kind is not a boundary.
        val byName = layerNameKind(pkg) ?: return false
        return byName != LayerKind.LOGICAL
    }

    private fun isWithin(element: Element, layer: Package): Boolean =
        logicalLayerOf(element) == layer

    internal fun isLogicalComponent(element: Element, stereotypes: Stereotypes): Boolean =
        element is Class && element !is Stereotype && element !is Association && !isInterface(element) &&
            hasStereotype(element, stereotypes.component, "Logical Component")

    private fun isLogicalFunction(element: Element, stereotypes: Stereotypes): Boolean =
        element is Activity && hasStereotype(
            element,
            stereotypes.function,
            "Logical Function"
        )

    /** True for UML Interfaces and SysML «interfaceBlock» classes. */
    internal fun isInterface(element: Element): Boolean =
        element is Interface ||
            (element is Class && Profile._getSysml().interfaceBlock().`is`(element))

    /**
     * True when a stereotype named [simpleName] (ignoring case) is applied to
     * [element], or [stereotype] or one derived from it.
     */
    private fun hasStereotype(element: Element, stereotype: Stereotype?, simpleName: String): Boolean {
        // Name match ignores case, so it works even when the profile stereotype could not be
        // resolved.
        if (element.appliedStereotype.any { it.name.equals(simpleName, ignoreCase = true) }) return true
        // With a resolved stereotype, derived stereotypes also count.
        return stereotype != null && StereotypesHelper.hasStereotypeOrDerived(element, stereotype)
    }

    /**
     * Resolves the folder to move [component] into: a dedicated package directly
     * under the components package of [layer], reused or created. A home package
     * of the component elsewhere in the layer is adopted and moved under the
     * components package. Never returns the components package itself.
     */
    private fun componentFolder(component: Class, layer: Package, stereotypes: Stereotypes): Package {
        // The components package is created if missing, without an organizer stereotype.
        val componentsPackage = ensurePackage(layer, LogicalOrganizerConfig.componentsPackageName)

        val owner = component.owner as? Package
        // Step one: the component already sits in a non-reserved folder directly under the
        // components package, so that folder is kept and stereotyped.
        if (owner != null && owner.owner == componentsPackage && !isReservedPackage(owner)) {
            stereotypeOrganizerPackage(owner, OrganizerPackageStereotype.COMPONENT_FOLDER)
            return owner
        }

        // Home package of the component outside the components package.
        if (owner != null && owner !== layer && owner !== componentsPackage &&
            isComponentHomePackage(owner, component, stereotypes)
        ) {
            // Step two: a home package elsewhere in the layer is moved, or merged, under the
            // components package rather than left behind.
            return adoptComponentHomePackage(owner, componentsPackage)
        }

        // An unnamed component gets the folder base name "Logical Component"; nameOf also returns
        // "unnamed" for a component literally so named.
        val base = nameOf(component).let { if (it == "unnamed") "Logical Component" else it }

        // Step three: a non-reserved folder under the components package that already holds this
        // component.
        val existingFolder = componentsPackage.ownedElement
            .filterIsInstance<Package>()
            .firstOrNull { candidate ->
                !isReservedPackage(candidate) &&
                    candidate.ownedElement.filterIsInstance<Class>().any { it === component }
            }
        if (existingFolder != null) {
            stereotypeOrganizerPackage(existingFolder, OrganizerPackageStereotype.COMPONENT_FOLDER)
            return existingFolder
        }

        // Step four: a same-named folder, ignoring case, that holds no other logical component can
        // be shared.
        val reusable = componentsPackage.ownedElement
            .filterIsInstance<Package>()
            .firstOrNull { candidate ->
                !isReservedPackage(candidate) &&
                    candidate.name.equals(base, ignoreCase = true) &&
                    candidate.ownedElement.filterIsInstance<Class>().none { other ->
                        other !== component && isLogicalComponent(other, stereotypes)
                    }
            }
        if (reusable != null) {
            stereotypeOrganizerPackage(reusable, OrganizerPackageStereotype.COMPONENT_FOLDER)
            return reusable
        }

        // Step five: a new folder with a free name, stereotyped as a component folder.
        return SysMLFactory.getInstance()
            .createPackage(uniqueFolderName(componentsPackage, base), componentsPackage)
            .also { stereotypeOrganizerPackage(it, OrganizerPackageStereotype.COMPONENT_FOLDER) }
    }

    private fun isComponentHomePackage(pkg: Package, component: Class, stereotypes: Stereotypes): Boolean {
        // The components, functions, interfaces and signals packages are never treated as a
        // component's home.
        if (isReservedPackage(pkg)) return false
        // A package already stereotyped as a component folder is a home regardless of its name or
        // contents.
        if (isLogicalComponentPackage(pkg)) return true
        if (!pkg.name.equals(nameOf(component), ignoreCase = true)) return false
        // A package named after the component is a home only if it holds no other logical
        // component.
        return pkg.ownedElement
            .filterIsInstance<Class>()
            .none { other -> other !== component && isLogicalComponent(other, stereotypes) }
    }

    private fun isLogicalComponentPackage(pkg: Package): Boolean {
        val stereotype = resolvePackageStereotypes().componentFolder ?: return false
        return StereotypesHelper.hasStereotypeOrDerived(pkg, stereotype)
    }

    private fun adoptComponentHomePackage(home: Package, componentsPackage: Package): Package {
        // A non-reserved folder of the same name, ignoring case, already under the components
        // package.
        val duplicate = componentsPackage.ownedElement
            .filterIsInstance<Package>()
            .firstOrNull { candidate ->
                candidate !== home &&
                    !isReservedPackage(candidate) &&
                    candidate.name.equals(home.name, ignoreCase = true)
            }
        val target = if (duplicate != null) {
            // The home's contents move into the existing folder instead of creating two folders
            // with one name. Example: home "Radar" elsewhere and an existing "radar" under the
            // components package; Radar's children move to "radar" and Radar is removed once
            // empty.
            mergePackageContents(home, duplicate)
            duplicate
        } else {
            // With no duplicate, the home package itself is moved under the components package.
            if (home.owner != componentsPackage) home.owner = componentsPackage
            home
        }
        stereotypeOrganizerPackage(target, OrganizerPackageStereotype.COMPONENT_FOLDER)
        return target
    }

    private fun mergePackageContents(source: Package, target: Package) {
        // Iterates a copy because changing a child's owner alters source's ownedElement during the
        // loop.
        for (child in source.ownedElement.toList()) {
            // Skips children that no longer belong to source by the time they are reached.
            if (child.owner === source) child.owner = target
        }
        // A child that could not be moved keeps the source package alive.
        if (source.ownedElement.isEmpty()) {
            ModelElementsManager.getInstance().removeElement(source)
        }
    }

    private fun uniqueFolderName(parent: Package, base: String): String {
        // Example: base "Radar" with "Radar" already present tries "Radar 2", then "Radar 3",
        // until a free name is found.
        if (uniqueFolderNameFree(parent, base)) return base
        var index = 2
        while (true) {
            val candidate = "$base $index"
            if (uniqueFolderNameFree(parent, candidate)) return candidate
            index++
        }
    }

    private fun isReservedPackage(pkg: Package): Boolean = isReservedName(pkg.name)

    private fun isReservedName(name: String?): Boolean {
        // Null or blank names are never reserved.
        if (name.isNullOrBlank()) return false
        return name.equals(LogicalOrganizerConfig.componentsPackageName, ignoreCase = true) ||
            name.equals(LogicalOrganizerConfig.functionsPackageName, ignoreCase = true) ||
            name.equals(LogicalOrganizerConfig.interfacesPackageName, ignoreCase = true) ||
            name.equals(LogicalOrganizerConfig.signalsPackageName, ignoreCase = true)
    }

    /**
     * Kinds of organizer package that carry a stereotype; the components and signals packages have
     * none.
     */
    private enum class OrganizerPackageStereotype {
        COMPONENT_FOLDER,
        FUNCTIONS,
        INTERFACES
    }

    /**
     * Resolved fresh on every call, so a profile applied between runs is picked up.
     */
    private fun resolvePackageStereotypes(): PackageStereotypes =
        PackageStereotypes(
            componentFolder = LogicalTransitionService.findStereotypeByName("logical component package"),
            functions = LogicalTransitionService.findStereotypeByName("logical function package"),
            interfaces = LogicalTransitionService.findStereotypeByName("logical interface package")
        )

    private data class PackageStereotypes(
        val componentFolder: Stereotype?,
        val functions: Stereotype?,
        val interfaces: Stereotype?
    ) {
        fun resolve(kind: OrganizerPackageStereotype): Stereotype? =
            when (kind) {
                OrganizerPackageStereotype.COMPONENT_FOLDER -> componentFolder
                OrganizerPackageStereotype.FUNCTIONS -> functions
                OrganizerPackageStereotype.INTERFACES -> interfaces
            }
    }

    /**
     * Name used in the missing-stereotype warning, matching the names passed to
     * findStereotypeByName.
     */
    private fun stereotypeName(kind: OrganizerPackageStereotype): String =
        when (kind) {
            OrganizerPackageStereotype.COMPONENT_FOLDER ->
                "logical component package"
            OrganizerPackageStereotype.FUNCTIONS ->
                "logical function package"
            OrganizerPackageStereotype.INTERFACES ->
                "logical interface package"
        }

    /**
     * Applies the «logical component package» / «logical function package» /
     * «logical interface package» stereotype when resolvable from the profile;
     * otherwise warns once per stereotype name.
     */
    private fun stereotypeOrganizerPackage(pkg: Package, kind: OrganizerPackageStereotype) {
        val stereotype = resolvePackageStereotypes().resolve(kind)
        if (stereotype == null) {
            val name = stereotypeName(kind)
            // The set lives as long as the object, so each missing stereotype is warned about once
            // across all organize calls, not once per call.
            if (missingPackageStereotypeNames.add(name)) {
                OMFLogger.warnToSystemConsole(
                    "[Logical Organizer] Stereotype '$name' not found (is profile " +
                        "'MBSE-Shepherd-Profile' applied to the project?). " +
                        "Packages are still created or reused without it."
                )
            }
            return
        }
        // Adds the stereotype only when it or a derived one is not already applied, so rerunning
        // does not apply it twice.
        if (!StereotypesHelper.hasStereotypeOrDerived(pkg, stereotype)) {
            StereotypesHelper.addStereotype(pkg, stereotype)
        }
    }

    /**
     * Finds a direct child package of [owner] by name (ignoring case) or creates
     * it, then applies the [kind] stereotype, if any, also to a reused package.
     */
    private fun ensurePackage(
        owner: Package,
        name: String,
        kind: OrganizerPackageStereotype? = null
    ): Package {
        val existing = owner.ownedElement
            .filterIsInstance<Package>()
            .firstOrNull { it.name.equals(name, ignoreCase = true) }
        // Reuse is by case-insensitive name among direct child packages only.
        val target = existing ?: SysMLFactory.getInstance().createPackage(name, owner)
        if (kind != null) {
            stereotypeOrganizerPackage(target, kind)
        }
        return target
    }

    /**
     * Moves [element] under [newOwner] if it is not already there, reporting the
     * outcome instead of silently ignoring a failed reassignment.
     */
    private fun relocate(element: Element, newOwner: Package, report: Report, onMoved: () -> Unit) {
        // State machine elements and diagrams are never filed on their own.
        if (element is State || element is StateMachine || element is Region ||
            element is Transition || element is Diagram
        ) return

        if (element.owner == newOwner) {
            report.already += 1
            return
        }
        element.owner = newOwner
        // The owner is read back because the assignment may not take effect; only a confirmed move
        // invokes onMoved.
        if (element.owner == newOwner) {
            onMoved()
        } else {
            report.warnings +=
                "'${nameOf(element)}' could not be moved into '${newOwner.name}'."
        }
    }

    internal fun nameOf(element: Element): String =
        (element as? NamedElement)?.name?.takeIf { it.isNotBlank() } ?: "unnamed"

    private fun publish(report: Report) {
        for (warning in report.warnings) OMFLogger.warnToUIConsole("[Logical Organizer] $warning")
        // Skipped elements are reported as a single count rather than one line each.
        if (report.skipped > 0) {
            OMFLogger.warnToUIConsole(
                "[Logical Organizer] Skipped ${report.skipped} element(s) that are not a logical layer, " +
                    "logical component, logical function, interface, or signal under the logical layer."
            )
        }

        // Falls back to a generic label when no layer was recorded, for example when every
        // selected element was skipped.
        val where = report.layerNames.joinToString(", ").ifEmpty { "logical layer" }
        val moved = report.componentsMoved + report.functionsMoved +
            report.interfacesMoved + report.signalsMoved
        // The short message is used only when nothing moved, something was already in place and
        // there was nothing to warn about or skip; otherwise the full counts are printed.
        if (moved == 0 && report.already > 0 && report.warnings.isEmpty() && report.skipped == 0) {
            OMFLogger.infoToUIConsole("[Logical Organizer] $where: already organized (${report.already} element(s) in place).")
            return
        }
        OMFLogger.infoToUIConsole(
            "[Logical Organizer] $where: moved ${report.componentsMoved} component(s), " +
                "${report.functionsMoved} function(s), ${report.interfacesMoved} interface(s), " +
                "${report.signalsMoved} signal(s)" +
                (if (report.already > 0) "; ${report.already} already in place" else "") + "."
        )
    }

    private fun uniqueFolderNameFree(parent: Package, name: String): Boolean {
        // Reserved names are refused even if unused, so a component folder never takes the name of
        // an organizer package.
        if (isReservedName(name)) return false
        return parent.ownedElement
            .filterIsInstance<Package>()
            .none { it.name.equals(name, ignoreCase = true) }
    }
}
