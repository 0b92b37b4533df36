/*
 * Registers five signal-port actions under one feature named "Signal Ports": creating ports from a
 * part, creating all missing ports, typing a port from signals, propagating a port interface, and
 * compacting port and interface names.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.dralelia.mbseShepherd.features.signalports.actions.CompactPortInterfaceNamesAction
import com.dralelia.mbseShepherd.features.signalports.actions.CreateAllMissingSignalPortsAction
import com.dralelia.mbseShepherd.features.signalports.actions.CreateSignalPortsFromPartAction
import com.dralelia.mbseShepherd.features.signalports.actions.PropagatePortInterfaceAction
import com.dralelia.mbseShepherd.features.signalports.actions.TypePortFromSignalsAction
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction

/**
 * Feature grouping the signal-port actions under the "Signal Ports" feature name.
 */
class LogicalComponentConsistency : SimpleFeature("Signal Ports") {

    /**
     * Each call builds new action instances rather than returning a shared list.
     */
    override fun initFeatureActions(): List<UIAction> = listOf(
        CreateSignalPortsFromPartAction(),
        CreateAllMissingSignalPortsAction(),
        TypePortFromSignalsAction(),
        PropagatePortInterfaceAction(),
        CompactPortInterfaceNamesAction(),
    )
}
