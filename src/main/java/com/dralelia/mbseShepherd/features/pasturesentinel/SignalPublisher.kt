/*
 * Contract for emitting identified, timestamped signals and reporting the current status and step.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

/**
 * Publie des signaux et l'état courant.
 */
interface SignalPublisher {
    fun publishSignal(signal: String, id: String, timeMillis: Long)
    fun publishState(status: String, step: String)
}
