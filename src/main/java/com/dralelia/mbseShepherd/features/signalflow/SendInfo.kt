package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

/**
 * One send of [signal] performed by [action], optionally on [onPort], together
 * with the [state], [activity] and [actionName] it comes from.
 */
data class SendInfo(
    val signal: Signal,
    val action: Element,
    val onPort: Port?,
    val state: String,
    val activity: String,
    val actionName: String,
)
