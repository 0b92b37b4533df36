/*
 * Holds one signal found in a behavior, with its direction, the names of the state, activity and
 * action where it was found and the origin kind, and turns that location into a short readable
 * label.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * A signal found in a behavior, with the place where it was found.
 */
data class SignalOccurrence(
    val signal: Signal,
    val direction: SignalDirection,
    val stateName: String,
    val activityName: String,
    val actionName: String,
    /** Kind of element the occurrence was found on. */
    val origin: SignalOrigin,
    val action: Element? = null
) {
    /** Short readable location: the origin kind followed by the non-blank names, joined by ` / `. */
    fun describe(): String = when (origin) {
        // Transitions leave out the activity name, and blank names are dropped, so state "Idle"
        // with a blank action name gives "transition Idle" with no trailing separator.
        SignalOrigin.TRANSITION ->
            "transition " + listOf(stateName, actionName).filter { it.isNotBlank() }.joinToString(" / ")
        SignalOrigin.SEND ->
            "send " + listOf(stateName, activityName, actionName).filter { it.isNotBlank() }.joinToString(" / ")
        SignalOrigin.ACCEPT ->
            "accept " + listOf(stateName, activityName, actionName).filter { it.isNotBlank() }.joinToString(" / ")
    }
}
