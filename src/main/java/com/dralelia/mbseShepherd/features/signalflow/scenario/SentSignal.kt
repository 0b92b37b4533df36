package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction

/** One `SendSignalAction` found in the model. */
class SentSignal(
    /** Containment path of the action. */
    val path: String?,
    val signal: String,
    /** Output port of the send, when there is one. */
    val port: String?,
    val action: SendSignalAction?,
)
