/*
 * Runs the wiring of every root block inside one "Auto Connect" session. The caller passes the
 * result collections in and reads them after invoke returns.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import java.util.HashSet

/** Wires every root block in one session, collecting added and removed connectors and changed blocks. */
internal class AutoConnectCall(
    private val project: Project,
    private val roots: List<Class>,
    private val added: java.util.ArrayList<String>,
    private val removed: java.util.ArrayList<String>,
    private val changed: java.util.LinkedHashSet<Class>,
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Auto Connect") {
            // All roots share this set within one call, so each wire call sees what earlier roots
            // added. Each new invoke starts with an empty set.
            val planned = HashSet<Class>()
            roots.forEach { AssemblyService.wire(it, planned, added, removed, changed) }
        }
    }
}
