/*
 * Builds a proxy port and the interface block that types it as one change in a single session.
 * invoke creates the port on the block, then the interface block in the owner package, links them,
 * and passes each signal list to addFlows. Received signals become IN flow properties and sent
 * signals become OUT flow properties.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.sysml.util.SysMLProfile
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Adds a proxy port to the block and types it with a new `<<interfaceBlock>>`
 * owned by [owner], holding an IN flow property per received signal and an
 * OUT flow property per sent signal. Runs in one session; returns the port.
 */
internal class AddPortCall(
    private val project: Project,
    private val block: Class,
    private val owner: Package,
    private val receives: List<Signal>,
    private val sends: List<Signal>,
    private val name: String,
) : () -> Port {

    override fun invoke(): Port = SessionManager.getInstance().callInsideSession(
        project, "Add port",
    ) {
        val f = SysMLFactory.getInstance()
        val port = f.createProxyPort(block).apply { this.name = this@AddPortCall.name }
        // Example: block "Pump" and port name "p1" give the interface "IF_Pump_p1".
        val iface = f.createInterfaceBlock(owner).apply { this.name = "IF_${block.name}_${this@AddPortCall.name}" }
        port.type = iface
        // The IN properties come before the OUT properties. An empty list adds nothing for that
        // direction.
        addFlows(f, iface, receives, SysMLProfile.FlowDirectionKindEnum.IN)
        addFlows(f, iface, sends, SysMLProfile.FlowDirectionKindEnum.OUT)
        // The lambda's last value is the port, which invoke returns after the cast.
        port
    } as Port

    // Flow property names are the signal names lower-cased, with non-alphanumeric runs turned into '_'.
    private fun addFlows(f: SysMLFactory, type: Class, signals: List<Signal>, dir: SysMLProfile.FlowDirectionKindEnum) =
        signals.forEach { sig ->
            f.createFlowProperty(type).apply {
                // Example: "Data-Ready!" becomes "data-ready!", then "data_ready_", then
                // "data_ready" once the trailing underscore is trimmed. Signals whose names differ
                // only in case or punctuation get the same property name.
                name = sig.name.lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_')
                setType(sig)
                // The direction is applied through the SysML flowProperty stereotype on the new
                // property.
                Profile._getSysml().flowProperty().setDirection(this, dir)
            }
        }
}
