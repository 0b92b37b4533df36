/*
 * Removes a list of parts from a host block in one session, together with every connector owned by
 * the host that touches any of them; type is used only in the session name.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

private class UnplugAction(
    private val project: Project,
    private val type: Class,
    private val host: Class,
    private val parts: List<Property>
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Unplug ${type.name}") {
            // Remove the connectors attached to the parts, then the parts themselves.
            host.ownedConnector.filter { connector ->
                connector.end.any { it.partWithPort in parts || it.role in parts }
            }.forEach { ModelElementsManager.getInstance().removeElement(it) }
            // Parts are removed last; connectors owned by other blocks are not touched here.
            parts.forEach { ModelElementsManager.getInstance().removeElement(it) }
        }
    }
}
