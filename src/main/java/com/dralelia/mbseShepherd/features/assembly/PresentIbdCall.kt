/*
 * Shows an internal block diagram inside a session called "Auto Connect: show parts" and hands
 * back the map the presenter returns.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams.DiagramPresenter

/**
 * Displays the IBD in its own session and returns the presenter's result.
 */
internal class PresentIbdCall(
    private val project: Project,
    private val diagram: Diagram,
) : () -> Map<String, Any> {
    override fun invoke(): Map<String, Any> = SessionManager.getInstance().callInsideSession(
        project, "Auto Connect: show parts",
    ) {
        // Because the display call runs inside the session, any model changes it makes belong to
        // this one session.
        DiagramPresenter.display(diagram)
    } as Map<String, Any>
}
