/*
 * Shows one activity on a given diagram, running the change inside a session named "Show
 * activity".
 */
package com.dralelia.mbseShepherd.features.assembly

import com.dralelia.mbseShepherd.features.logicaltransition.ArchitectureDiagramPresenter
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram

private class ShowActivityAction(
    private val project: Project,
    private val diagram: Diagram,
    private val activity: Activity
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Show activity") {
            // All layout choices are left to ArchitectureDiagramPresenter; this action only adds
            // the session around the call.
            ArchitectureDiagramPresenter.presentActivity(diagram, activity)
        }
    }
}
