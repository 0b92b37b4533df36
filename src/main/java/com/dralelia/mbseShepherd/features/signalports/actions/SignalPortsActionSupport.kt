/*
 * Runs three signal-port workflows through the same pipeline: resolve the Block that types the
 * part or owns the port, scan its state machines in one barrier call, and reject scans that found
 * nothing. The dialog workflows then prompt the user, and finally each performs the model change
 * in a second, separate barrier call. Because the dialog runs between the scan and the creation
 * barriers, cancelling it returns before any model change is started. After creation, report logs
 * the summary and warnings and queues selection in the containment tree, and the part-based
 * workflows also try to show the new ports on a diagram. The object keeps no state between calls.
 */
package com.dralelia.mbseShepherd.features.signalports.actions

import com.dralelia.mbseShepherd.features.signalports.SignalCreationResult
import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.dralelia.mbseShepherd.features.signalports.SignalPortDiagramDisplay
import com.dralelia.mbseShepherd.features.signalports.SignalPortNaming
import com.dralelia.mbseShepherd.features.signalports.SignalScan
import com.dralelia.mbseShepherd.features.signalports.SignalSelectionDialog
import com.dralelia.mbseShepherd.features.signalports.StmSignalScanner
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils
import javax.swing.SwingUtilities

/**
 * Shared logic for the "Signal Ports" actions:
 *
 * - [runFromPart] resolves the part's Block, scans its StateMachines, opens the selection
 *   dialog and creates ports for the selected signals on that Block.
 * - [runCreateAllMissingFromPart] batch variant: creates ports for the Block's external
 *   signals that are not yet exposed, without a dialog. Internal signals are left unported.
 * - [runFromPort] scans the port's owning Block, opens the selection dialog and types the
 *   existing port from the selected signals.
 *
 * Model work runs through [OMFBarrierExecutor.executeInSessionWithinBarrier].
 */
object SignalPortsActionSupport {

    /**
     * Each early step that finds nothing to do logs a message or returns quietly, so the creation
     * barrier is reached only with a non-null dialog selection.
     */
    fun runFromPart(feature: OMFFeature?, part: Property) {
        val block = StmSignalScanner.blockOf(part)
        if (block == null) {
            OMFLogger.warnToUIConsole("[Signal Ports] '${part.name}' is not typed by a Block. Nothing to do.")
            return
        }
        // A null scan means the barrier produced no result; the method then returns without
        // logging its own message.
        val scan = scan(feature, block) ?: return
        if (!checkScan(scan, "part '${part.name}'")) return

        // The dialog receives the signals the block already exposes. A null return, meaning the
        // dialog was closed without a selection, ends the action before any model change is
        // opened.
        val selectedExternal = SignalSelectionDialog.prompt(
            "Signal Ports - Create Proxy Ports",
            "Signals found in the state machine of block '${block.name}' (part '${part.name}').\n" +
                "External tab: transition or accept with no internal send (in), and send with no transition or accept (out). Checked by default.\n" +
                "Internal tab: signals both sent by an internal function and captured by the STM. Unchecked by default.\n" +
                "Ports are created on the block (the part's type), one ProxyPort per distinct port name.",
            scan,
            StmSignalScanner.alreadyExposedBySignal(block),
            true
        ) ?: return

        // The cast assumes the barrier hands back the creator's SignalCreationResult. The whole
        // scan.uses list is passed along with the selection, not only the selected entries.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier(
            { SignalPortCreator.createPortsOnBlock(block, selectedExternal, scan.uses) },
            "Signal Ports: create ports on ${block.name}",
            feature,
        ) as SignalCreationResult? ?: return
        report(result, "Block '${block.name}'")
        // Display runs after report, so the console summary is already logged even if the display
        // step fails.
        displayCreatedPorts(feature, block, part, result)
    }

    /**
     * Creates ports for every external signal of [part]'s block that is not yet exposed, with no
     * dialog. Only logs a message if the block has no external signals or all of them are already exposed.
     */
    fun runCreateAllMissingFromPart(feature: OMFFeature?, part: Property) {
        val block = StmSignalScanner.blockOf(part)
        if (block == null) {
            OMFLogger.warnToUIConsole("[Signal Ports] '${part.name}' is not typed by a Block. Nothing to do.")
            return
        }
        val scan = scan(feature, block) ?: return
        if (!checkScan(scan, "part '${part.name}'")) return

        // Maps each signal to its existing exposure; a signal with no entry reads as null and
        // counts as missing below.
        val captured = StmSignalScanner.alreadyExposedBySignal(block)
        // This is checked before counting, so a block with only internal signals gets its own
        // message rather than the "all exposed" one.
        if (scan.externalUses.isEmpty()) {
            OMFLogger.infoToUIConsole(
                "[Signal Ports] Block '${block.name}': no external signals. ${scan.internalUses.size} internal signal(s) " +
                "are sent and captured inside the STM (not ported)."
            )
            return
        }
        // Uses are counted, not distinct signals. For example, 5 external uses of which 3 have an
        // entry in captured give missingCount 2, and a missing signal used twice counts twice.
        val missingCount = scan.externalUses.count { captured[it.signal] == null }
        if (missingCount == 0) {
            OMFLogger.infoToUIConsole(
                "[Signal Ports] Block '${block.name}': all ${scan.externalUses.size} external signal(s) are already exposed on ports (${scan.internalUses.size} internal signal(s) left unported)."
            )
            return
        }

        // Unlike runFromPart, the creator receives the whole scan and no dialog selection;
        // missingCount is used only in the report text.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier(
            { SignalPortCreator.createAllMissingPortsOnBlock(block, scan) },
            "Signal Ports: create all missing ports on ${block.name}",
            feature,
        ) as SignalCreationResult? ?: return
        report(result, "Block '${block.name}' ($missingCount missing signal(s))")
        displayCreatedPorts(feature, block, part, result)
    }

    /**
     * This workflow ends with report only: displayCreatedPorts is not called for a port, so
     * nothing is added to a diagram.
     */
    fun runFromPort(feature: OMFFeature?, port: Port) {
        val block = StmSignalScanner.blockOf(port)
        if (block == null) {
            OMFLogger.warnToUIConsole("[Signal Ports] Port '${port.name}' has no owning Block. Nothing to do.")
            return
        }
        val scan = scan(feature, block) ?: return
        if (!checkScan(scan, "port '${port.name}'")) return

        // A null current type only changes the hint text in the dialog. The "port" fallback
        // supplies a name for the proposed InterfaceBlock when the port is unnamed.
        val currentType = SignalPortCreator.interfaceBlockOf(port)
        val targetHint = when (currentType) {
            null -> " (an InterfaceBlock '${SignalPortNaming.interfaceBlockNameForPort(port.name ?: "port")}' " +
                "will be created to type the port)"
            else -> " (current: '${currentType.name}')"
        }
        // The dialog is seeded with the signals already on this port, and it receives false as its
        // last flag where runFromPart passes true.
        val selectedExternal = SignalSelectionDialog.prompt(
            "Signal Ports - Type Port From Signals",
            "Signals found in the state machine of block '${block.name}'.\n" +
                "External tab: transition or accept with no internal send (in), and send with no transition or accept (out).\n" +
                "Internal tab: signals both sent and captured inside the STM (unchecked by default).\n" +
                "Checked signals become FlowProperties of the InterfaceBlock typing port '${port.name}'$targetHint - send = out, accept = in.",
            scan,
            StmSignalScanner.alreadyOnPort(port),
            false
        ) ?: return

        // typeExistingPort receives the selection and the full use list, and the result is
        // reported against the port's name.
        val result = OMFBarrierExecutor.executeInSessionWithinBarrier(
            { SignalPortCreator.typeExistingPort(port, selectedExternal, scan.uses) },
            "Signal Ports: type port ${port.name}",
            feature,
        ) as SignalCreationResult? ?: return
        report(result, "Port '${port.name}'")
    }

    /** Scan [block]'s StateMachines inside a barrier, or null if the barrier returned nothing. */
    private fun scan(feature: OMFFeature?, block: Class): SignalScan? =
        OMFBarrierExecutor.executeInSessionWithinBarrier(
            { StmSignalScanner.scanBlock(block) },
            "Signal Ports: scan ${block.name}",
            feature,
        )

    /** @return true if scan found something worth prompting for. */
    private fun checkScan(scan: SignalScan, origin: String): Boolean {
        // State machines are checked first, so a block without any gets that warning rather than
        // the "no SendSignal / AcceptEvent action" one.
        if (scan.stateMachines.isEmpty()) {
            OMFLogger.warnToUIConsole("[Signal Ports] No StateMachine found under '${scan.block.name}' ($origin). Nothing to fetch.")
            return false
        }
        if (scan.uses.isEmpty()) {
            OMFLogger.warnToUIConsole(
                "[Signal Ports] No SendSignal / AcceptEvent action found in the ${scan.functions.size} function(s) of '${scan.block.name}' ($origin)."
            )
            return false
        }
        return true
    }

    /** Best-effort: shows the created ports on a diagram and lays them out; failures are only logged. */
    private fun displayCreatedPorts(feature: OMFFeature?, block: Class, part: Property, result: SignalCreationResult) {
        // Returns before opening any barrier when nothing was created, so an empty result costs no
        // diagram session.
        if (result.createdPortElements.isEmpty()) {
            return
        }
        try {
            // Presentation and layout run in two separate barrier calls. Layout receives the
            // shapes that present returned and is skipped when present yields null or an empty
            // collection.
            val shapes = OMFBarrierExecutor.executeInSessionWithinBarrier(
                { SignalPortDiagramDisplay.present(block, part, result.createdPortElements) },
                "Signal Ports: display ports",
                feature,
            )

            if (shapes.isNullOrEmpty()) {
                return
            }
            OMFBarrierExecutor.executeInSessionWithinBarrier(
                { SignalPortDiagramDisplay.layout(shapes) },
                "Signal Ports: layout ports",
                feature,
            )
        } catch (error: Exception) {
            // An exception from either call becomes a UI warning, so this method never throws
            // after the ports have already been created.
            OMFLogger.warnToUIConsole("[Signal Ports] Could not display created ports on the diagram: ${error.message}")
        }
    }

    private fun report(result: SignalCreationResult, target: String) {
        OMFLogger.infoToUIConsole("[Signal Ports] $target: ${result.summary()}.")
        // createdPortsListing can be null, in which case only the summary line is logged.
        result.createdPortsListing()?.let {
            OMFLogger.infoToUIConsole("[Signal Ports] Created ports:\n$it")
        }
        if (result.createdPortElements.isNotEmpty()) {
            // The containment tree selection is changed on the Event Dispatch Thread.
            SwingUtilities.invokeLater {
                try {
                    OMFUtils.selectElementsInContainmentTree(result.createdPortElements)
                } catch (error: Exception) {
                    OMFLogger.warnToSystemConsole("[Signal Ports] Could not select created ports in the containment tree: ${error.message}")
                }
            }
        }
        // Warnings are logged last, after the summary and the port listing.
        result.warnings.forEach { OMFLogger.warnToUIConsole("[Signal Ports] $it") }
    }
}
