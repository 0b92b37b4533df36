/*
 * Builds a proxy port and the interface block that types it as one change in a single session,
 * through SignalPortCreator.createPort. Received signals become IN flow properties and sent
 * signals become OUT flow properties.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.signalports.SignalPortCreator
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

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
        SignalPortCreator.createPort(block, owner, receives, sends, name)
    } as Port
}
