/*
 * Wraps one behavior operation as a no-argument function: invoking it opens a session labelled
 * with the call's name and runs the operation through Ctx's dispatch inside it, returning the
 * result.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager

/** Runs a behavior operation of [BehaviorMcpProvider.Ctx] inside a MagicDraw session. */
internal class BehaviorMcpCall(
    private val project: Project,
    private val name: String,
    private val options: Map<*, *>,
    private val operation: String,
) : () -> Any? {
    override fun invoke(): Any? {
        val sessionManager = SessionManager.getInstance()
        return sessionManager.callInsideSession(project, "MCP:behavior:$name") {
            BehaviorMcpProvider.Ctx(project, options).dispatch(operation)
        }
    }
}
