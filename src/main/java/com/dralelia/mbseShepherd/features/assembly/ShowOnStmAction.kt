/*
 * Shows a mixed list of state machine elements on a diagram inside one session, passing the
 * vertices and the transitions to LogicalTransitionStmDiagramDisplay as two separate lists.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionStmDiagramDisplay
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

internal class ShowOnStmAction(
    private val project: Project,
    private val diagram: Diagram,
    private val elements: List<Element>
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Show on STM") {
            LogicalTransitionStmDiagramDisplay.present(
                diagram,
                elements.filterIsInstance<Vertex>(),
                elements.filterIsInstance<Transition>()
            )
        }
    }
}
