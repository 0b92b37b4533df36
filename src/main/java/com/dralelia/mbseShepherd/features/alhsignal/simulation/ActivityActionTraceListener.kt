/*
 * Callback invoked by ActivityActionTraceNotifier once for each action visit it is given.
 */
package com.dralelia.mbseShepherd.features.alhsignal.simulation

import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.trace.ActivityActionVisit

interface ActivityActionTraceListener {
    fun onActionActivated(visit: ActivityActionVisit)
}
