/*
 * Turns a signal-triggered state-machine transition into a delegation to an external service.
 * delegate finds or creates a "_ext" signal that specializes the trigger signal, and makes sure
 * the block owning the state machine has an output port for it. It then adds a send-signal action
 * on that port to the transition's effect activity, creating the activity if there is none. The
 * returned Result is what present reads to show the effect in an activity diagram and the port on
 * internal block diagram symbols, so delegate must run first. ownerBlock, triggerSignal and
 * nearestSignalsPackage are the lookups delegate relies on, and isEligible checks those inputs
 * beforehand.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.dralelia.mbseShepherd.features.logicalorganizer.LogicalOrganizerConfig
import com.dralelia.mbseShepherd.features.signalports.SelectedSignal
import com.dralelia.mbseShepherd.features.signalports.SignalDirection
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityFinalNode
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.impl.ElementsFactory
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.factory.SysMLDiagramFactory

/**
 * Delegates a signal-triggered transition to an external service.
 *
 * The transition's sub-activity (effect) gets an added **SendSignalAction** sending the externalized
 * (`_ext`) signal on a port of the block that owns the state machine. Idempotent: calling it twice on the
 * same signal reuses the `_ext` signal/port and does not duplicate the action.
 */
object DelegateToExternalService {

    /**
     * Appended to the trigger signal's name to build the external signal's name: a trigger "Start"
     * yields "Start_ext". Later runs find the existing signal again by this name.
     */
    const val EXTERNAL_SUFFIX = "_ext"

    /**
     * Outcome of delegate, consumed by present. effect is set only when the transition's effect is
     * an Activity. warnings come from port creation and are empty when the caller supplied the
     * port.
     */
    data class Result(
        val signal: Signal,
        val port: Port,
        val block: Class,
        val effect: Activity?,
        val warnings: List<String>
    )

    /**
     * Shows the effect of [result] in an activity diagram and its port on every SysML IBD symbol
     * of a part typed by its block (and on the frame of IBDs owned by the block).
     */
    fun present(result: Result): Map<DiagramPresentationElement, List<PresentationElement>> {
        // Activity diagram of the effect.
        result.effect?.let { eff ->
            runCatching {
                // Reuses the first diagram the effect owns, so repeated calls add no further
                // diagrams. A new activity diagram, named after the activity, is created only when
                // none exists.
                val diagram = eff.ownedElement.filterIsInstance<Diagram>().firstOrNull()
                    ?: ModelElementsManager.getInstance()
                        .createDiagram("SysML Activity Diagram", eff)
                        .also { it.name = eff.name }
                ArchitectureDiagramPresenter.presentActivity(diagram, eff)
            }.onFailure {
                // A failure here is only logged, so the IBD placement below still runs.
                OMFLogger.warnToSystemConsole("[Delegate to external] activity diagram failed: ${it.message}")
            }
        }
        // IBD branches.
        val project = Application.getInstance().project ?: return emptyMap()
        val pem = PresentationElementsManager.getInstance()
        /**
         * Only diagrams where at least one new port shape was created get an entry. Diagrams that
         * already show the port everywhere are left out.
         */
        val created = mutableMapOf<DiagramPresentationElement, List<PresentationElement>>()

        /**
         * Every IBD in the project is scanned, not only the block's own, because parts typed by
         * the block can appear in any of them.
         */
        for (dpe in project.diagrams.filter {
            it.diagramType?.type == "SysML Internal Block Diagram"
        }) {
            val targets = mutableSetOf<PresentationElement>()
            // Each IBD is opened before its symbols are searched and shapes are added to it.
            SysMLDiagramFactory.open(dpe.diagram)
            presentPartSymbols(result, dpe, targets)
            // IBD owned by the block itself: its frame hosts the port too.
            if (dpe.diagram.owner == result.block)
                dpe.findPresentationElement(dpe.diagram, DiagramFrameView::class.java)?.let { targets.add(it) }

            // A target that already shows a symbol of the port is skipped, which keeps repeated
            // calls from duplicating shapes. A failed shape creation is dropped instead of
            // stopping the loop.
            val shapes = targets.mapNotNull { target ->
                if (target.manipulatedPresentationElements.any { it.element == result.port }) return@mapNotNull null
                runCatching { pem.createShapeElement(result.port, target) }.getOrNull()
            }
            if (shapes.isNotEmpty()) created[dpe] = shapes
        }
        return created
    }

    /**
     * Depth-first walk, so part symbols nested inside other part symbols are found too. A PartView
     * is collected when its property is typed by the result block.
     */
    private fun presentPartSymbols(r: Result, pe: PresentationElement, into: MutableSet<PresentationElement>) {
        for (child in pe.presentationElements) {
            if (child is PartView && (child.element as? Property)?.type == r.block) into.add(child)
            presentPartSymbols(r, child, into)
        }
    }

    /** Trigger of [transition] when it is a SignalEvent. */
    fun triggerSignal(transition: Transition): Signal? = transition.trigger
        .firstNotNullOfOrNull { (it.event as? SignalEvent)?.signal }

    /** Eligible for delegation when the transition has a named signal trigger and an owner block. */
    fun isEligible(transition: Transition): Boolean =
        triggerSignal(transition) != null && !triggerSignal(transition)?.name.isNullOrBlank()
            && ownerBlock(transition) != null

    /** Block that owns the transition's state machine. */
    fun ownerBlock(transition: Transition): Class? {
        // Climbs owners from the transition (region, state, and so on) until it reaches a
        // StateMachine. The machine's owner is returned only if it is a Class; otherwise the
        // result is null.
        var cur: Element? = transition.owner
        while (cur != null && cur !is StateMachine) cur = cur.owner
        return cur?.owner as? Class
    }

    fun delegate(transition: Transition, onPort: Port? = null): Result? {
        // The first four steps return null before any model change, so a transition without a
        // signal trigger, owner block or open project leaves the model untouched.
        val sourceSignal = triggerSignal(transition) ?: return null
        val block = ownerBlock(transition) ?: return null
        val extName = sourceSignal.name + EXTERNAL_SUFFIX
        val ef = Application.getInstance().project?.elementsFactory ?: return null

        // 1. External signal generalizing the original, in the nearest `signals` package.
        val sigPkg = nearestSignalsPackage(block) ?: (sourceSignal.owner as? Package) ?: return null
        // An existing signal with the _ext name in that package is reused. A new one is created
        // only when none is found.
        val extSignal = sigPkg.ownedMember.filterIsInstance<Signal>().firstOrNull { it.name == extName }
            ?: SysMLFactory.getInstance().createSignal(sigPkg).also { it.name = extName }
        // The identity check stops repeat runs from adding a second generalization.
        if (extSignal.general.none { it === sourceSignal }) {
            val gen = ef.createGeneralizationInstance()
            gen.specific = extSignal
            gen.general = sourceSignal
        }

        // 2. Output port on the block.
        val portName = onPort?.name ?: SignalPortCreator.portNameForSignal(extSignal)
        // When the caller passes a port, nothing is created and no warnings are reported.
        // Otherwise SignalPortCreator is asked for an OUT port for the _ext signal, named by
        // portNameForSignal.
        val warnings = if (onPort != null) emptyList() else
            SignalPortCreator.createPortsOnBlock(
                block, listOf(SelectedSignal(extSignal, SignalDirection.OUT, portName))
            ).warnings
        // The created port is looked up by name among the block's owned elements. If none matches,
        // delegate returns null here, after the signal steps above have already changed the model.
        val port = onPort
            ?: block.ownedElement.filterIsInstance<Port>().firstOrNull { it.name == portName }
            ?: return null

        // 3. SendSignal action in the transition's sub-activity (idempotent per `_ext` signal).
        val effectActivity = transition.effect as? Activity
        // Matching on the _ext signal means a second call on the same transition adds no second
        // action. A non-Activity effect counts as having no action.
        val already = effectActivity?.node?.any { it is SendSignalAction && it.signal == extSignal } == true
        if (!already) {
            // Without an Activity effect, a minimal activity is built, initial to final joined by
            // one control flow, and set as the transition's effect, replacing any other effect.
            val activity = effectActivity ?: ef.createActivityInstance().also { act ->
                act.name = "delegate $extName"
                val initial = ef.createInitialNodeInstance().also { it.activity = act }
                val fin = ef.createActivityFinalNodeInstance().also { it.activity = act }
                ef.createControlFlowInstance().also { cf -> cf.activity = act; cf.source = initial; cf.target = fin }
                transition.effect = act
            }
            val send = ef.createSendSignalActionInstance().also { a ->
                a.name = "send $extName"
                a.signal = extSignal
                a.setOnPort(port)          // documents the output port
                a.activity = activity
            }
            // Splices the action into the existing flow rather than leaving it floating.
            insertBeforeFinal(ef, activity, send)
        }

        // The effect is read again from the transition, so the result includes an activity created
        // just above.
        return Result(extSignal, port, block, transition.effect as? Activity, warnings)
    }

    /** Inserts [node] on the edge that converges to the ActivityFinalNode (or at the end). */
    private fun insertBeforeFinal(ef: ElementsFactory, activity: Activity, node: ActivityNode) {
        // Only the first final node and its first incoming edge are considered.
        val finalNode = activity.node.filterIsInstance<ActivityFinalNode>().firstOrNull()
        val incoming = finalNode?.incoming?.firstOrNull()
        if (finalNode != null && incoming != null) {
            // Retargeting the existing edge and adding one from the node to the final turns
            // initial -> final into initial -> send -> final.
            incoming.target = node
            ef.createControlFlowInstance().also { cf ->
                cf.activity = activity; cf.source = node; cf.target = finalNode
            }
        } else {
            // No fed final node: chain after the first other node without outgoing flow.
            val tail = activity.node
                .firstOrNull { it !== node && it.outgoing.isEmpty() }
            // If every other node already has an outgoing flow, the node stays unconnected.
            tail?.let {
                ef.createControlFlowInstance().also { cf ->
                    cf.activity = activity; cf.source = it; cf.target = node
                }
            }
        }
    }

    /** Searches upward for a context package "signals" (LogicalOrganizerConfig.signalsPackageName). */
    fun nearestSignalsPackage(block: Class): Package? {
        // The configured name is compared case-insensitively.
        val wanted = LogicalOrganizerConfig.signalsPackageName
        var cur: Element? = block.owner
        while (cur != null) {
            if (cur is Package) {
                // At each level upward from the block's owner, three checks run in order: the
                // package itself, then a child with the configured name, then any child whose name
                // contains "signals". The lowest level with a hit wins. For a block in
                // Logical/Blocks that has a sibling package Signals, the result is
                // Logical/Signals.
                if (cur.name.equals(wanted, ignoreCase = true)) return cur
                cur.nestedPackage.firstOrNull { it.name.equals(wanted, ignoreCase = true) }?.let { return it }
                cur.nestedPackage.firstOrNull { it.name?.contains("signals", ignoreCase = true) == true }?.let { return it }
            }
            cur = cur.owner
        }
        // When nothing matches, delegate falls back to the trigger signal's own package.
        return null
    }
}
