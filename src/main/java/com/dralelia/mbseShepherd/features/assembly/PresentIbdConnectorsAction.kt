/*
 * Shows a block's connectors on a diagram inside one session and adds every message the presenter
 * returns to a warnings list that the caller passes in and keeps.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.logicaltransition.ArchitectureDiagramPresenter
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram

internal class PresentIbdConnectorsAction(
    private val project: Project,
    private val diagram: Diagram,
    private val block: Class,
    private val warnings: MutableList<String>
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Auto Connect: show connectors") {
            // Each message is prefixed with the block name, so warnings from several blocks
            // gathered in one list can still be told apart.
            ArchitectureDiagramPresenter.presentConnectors(diagram, block).forEach { warnings += "${block.name}: $it" }
        }
    }
}
