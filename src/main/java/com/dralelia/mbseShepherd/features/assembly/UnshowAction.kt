/*
 * Deletes one symbol from its diagram inside a session named "Remove symbol"; only the symbol is
 * removed, and the model element it shows stays in the model.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.uml.symbols.PresentationElement

private class UnshowAction(
    private val project: Project,
    private val symbol: PresentationElement
) : () -> Unit {
    override fun invoke() {
        SessionManager.getInstance().callInsideSession(project, "Remove symbol") {
            PresentationElementsManager.getInstance().deletePresentationElement(symbol)
        }
    }
}
