/*
 * Direction of a port per signal, where any two differing directions merge into inout.
 */
package com.dralelia.mbseShepherd.features.signalports

/** Direction chosen per selected signal. */
enum class SignalDirection {
    /**
     * IN merged with OUT gives INOUT.
     */
    IN, OUT, INOUT;

    /** Combines two directions into one that covers both: identical -> kept, else inout. */
    fun mergedWith(other: SignalDirection): SignalDirection =
        if (this == other) this else INOUT
}
