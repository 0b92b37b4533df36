/*
 * Gathers signal-send records from activities owned under a model element and describes how one
 * signal is used across parts and boundary ports. The scan and collect methods share one visited
 * set, so each activity is scanned once, and one list that accumulates SendInfo entries. A
 * separate walk gathers the model elements behind a presentation tree.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

object SignalFlowAnalyzer {

    // Collects the signal sends of an activity once, following called activities.
    private fun contextSendsScan(visited: HashSet<Activity>, sends: ArrayList<SendInfo>, activity: Activity) {
        // add returns false for an activity already seen, which stops endless recursion when
        // activities call each other.
        if (!visited.add(activity)) return

        fun visit(element: Element) {
            if (element is SendSignalAction) {
                // Sends with no signal set are skipped, and a missing activity name becomes an
                // empty string.
                element.signal?.let { signal ->
                    sends.add(SendInfo(signal, element, element.onPort, "",
                        activity.name ?: "", element.name ?: element.humanType))
                }
            }
            // Only called activities are followed, and other behavior kinds are ignored.
            if (element is CallBehaviorAction) {
                (element.behavior as? Activity)?.let { contextSendsScan(visited, sends, it) }
            }
            // Recursing into owned elements also reaches actions nested inside other nodes.
            element.ownedElement.forEach { visit(it) }
        }

        activity.ownedElement.forEach { visit(it) }
    }

    // Walks owned elements, scanning activities and skipping other behaviors and properties.
    private fun contextSendsCollect(visited: HashSet<Activity>, sends: ArrayList<SendInfo>, element: Element) {
        element.ownedElement.forEach { child ->
            if (child is Activity) {
                contextSendsScan(visited, sends, child)
                // The activity's contents are left to the scan, so this walk does not descend into
                // them.
                return@forEach
            }
            if (child !is Behavior && child !is Property) {
                contextSendsCollect(visited, sends, child)
            }
        }
    }

    internal fun describeSignalUsage(parts: List<PartInfo>, boundaryPorts: List<PortInfo>, signal: Signal): String {
        val sender = parts.filter { p -> p.sends.any { it.signal == signal } }
            .map { label(it.part) }
        val receiver = parts.filter { p -> p.receives.any { it.signal == signal } }
            .map { label(it.part) }
        // Port entries read as part.port, or [boundary].port for outer ports.
        val whichPort = (parts.flatMap { p ->
            p.ports.filter { it.declares(signal) }.map { "${label(p.part)}.${it.port.name}" }
        } + boundaryPorts.filter { it.declares(signal) }.map { "[boundary].${it.port.name}" })
        val bits = listOfNotNull(
            if (sender.isNotEmpty()) "sent by ${sender.joinToString()}" else null,
            if (receiver.isNotEmpty()) "awaited by ${receiver.joinToString()}" else null,
            if (whichPort.isNotEmpty()) "on ${whichPort.joinToString()}" else null
        )
        // A signal sent by A on port p of A gives "sent by A, on A.p", and no matches give
        // "unused".
        return bits.joinToString(", ").ifEmpty { "unused" }
    }

    private fun checkDiagramCoverageVisit(shown: HashSet<Element>, pe: PresentationElement) {
        // Presentation elements with no model element add nothing, and the set collapses repeats.
        pe.element?.let { shown.add(it) }
        for (child in pe.presentationElements) {
            checkDiagramCoverageVisit(shown, child)
        }
    }
}
