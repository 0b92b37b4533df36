/*
 * Turns each activity action visit into one info line for AlhSimulationUiLog while the listener
 * option is on, implementing the callback that ActivityActionTraceNotifier fans out.
 */
package com.dralelia.mbseShepherd.features.alhsignal.actions

import com.dralelia.mbseShepherd.features.alhsignal.options.AlhSignalOptionHelper
import com.dralelia.mbseShepherd.features.alhsignal.simulation.ActivityActionTraceListener
import com.dralelia.mbseShepherd.features.alhsignal.simulation.AlhSimulationUiLog
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallOperationAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.trace.ActivityActionVisit

class LogActivatedActionListener(private val options: AlhSignalOptionHelper) : ActivityActionTraceListener {

    override fun onActionActivated(visit: ActivityActionVisit) {
        // The option is read on every call, so switching it off silences this listener at once
        // without removing it from the notifier.
        if (!options.isListenerEnabled) {
            return
        }
        val action = visit.action
        val name = action.humanName
        val typeName = action.javaClass.simpleName
        // Call actions get their target appended, and a missing target prints "?", e.g. "
        // behavior=Fill" or " operation=?".
        val detail = when (action) {
            is CallBehaviorAction -> " behavior=${action.behavior?.name ?: "?"}"
            is CallOperationAction -> " operation=${action.operation?.name ?: "?"}"
            else -> ""
        }
        AlhSimulationUiLog.info("[ALH] Action #${visit.index} name=$name type=$typeName$detail")
    }
}
