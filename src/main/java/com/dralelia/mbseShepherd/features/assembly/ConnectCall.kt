/*
 * Adds a connector that the context block owns and joins two part ports, in one "Connect" session.
 * Ends are built as instances, tied back to the connector, and then become its only ends.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory

/**
 * Creates a connector in the context block between two parts' ports, in one
 * session. The connector's ends are replaced by one end per part/port pair.
 */
internal class ConnectCall(
    private val project: Project,
    private val context: Class,
    private val partA: Property,
    private val portA: Port,
    private val partB: Property,
    private val portB: Port,
) : () -> Connector {

    override fun invoke(): Connector = SessionManager.getInstance().callInsideSession(project, "Connect") {
        val f = SysMLFactory.getInstance()
        val connector = f.createConnector(context)
        // The list order sets the end order: end 0 is partA.portA and end 1 is partB.portB.
        val ends = listOf(partA to portA, partB to portB).map { (part, port) ->
            f.magicDrawFactory.createConnectorEndInstance().apply {
                role = port
                partWithPort = part
                // Each end is linked back to its connector before being added to the connector's
                // end list.
                set_connectorOfEnd(connector)
            }
        }
        // Clearing first drops any ends the factory made, so the connector ends up with exactly
        // these two.
        connector.end.clear()
        connector.end.addAll(ends)
        connector
    } as Connector
}
