/*
 * Forwards each signal and state notification to every SignalPublisher in the list, one after
 * another in list order; with an empty list both methods do nothing.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

/**
 * Forwards every signal and state notification to each of the given publishers, in order.
 */
internal class CompositePublisher(
    private val publishers: List<SignalPublisher>
) : SignalPublisher {

    override fun publishSignal(signal: String, id: String, timeMillis: Long) {
        for (publisher in publishers) {
            publisher.publishSignal(signal, id, timeMillis)
        }
    }

    override fun publishState(status: String, step: String) {
        for (publisher in publishers) {
            publisher.publishState(status, step)
        }
    }
}
