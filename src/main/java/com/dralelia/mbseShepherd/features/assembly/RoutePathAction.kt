/*
 * Reroutes an existing path symbol inside one session, taking its end points from the "to" and
 * "from" entries of a map and its bends from a list of points.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import java.awt.Point

private class RoutePathAction(
    private val project: Project,
    private val path: PathElement,
    private val points: Map<String, Any?>,
    private val via: List<Point>
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Route path") {
            // The "to" entry is passed before "from"; a missing key gives null, which goes to
            // AssemblyService.routePoint unchanged.
            PresentationElementsManager.getInstance().changePathPoints(
                path,
                AssemblyService.routePoint(points["to"]),
                AssemblyService.routePoint(points["from"]),
                via
            )
            // Runs after the points change, so the labels are placed against the new route.
            PresentationElementsManager.getInstance().resetLabelPositions(path)
        }
    }
}
