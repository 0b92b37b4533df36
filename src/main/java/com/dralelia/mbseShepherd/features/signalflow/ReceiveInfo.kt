/*
 * Records one signal reception with text kind, state and label, plus an optional model element for
 * it.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

data class ReceiveInfo(
    val signal: Signal,
    val kind: String,
    val state: String,
    val label: String,
    val element: Element?,
) {
    /** Where the signal is received, e.g. "transition 'Idle -> Run' (state Idle)". */
    fun where(): String = "$kind '$label'" + (if (state.isNotBlank()) " (state $state)" else "")
}
