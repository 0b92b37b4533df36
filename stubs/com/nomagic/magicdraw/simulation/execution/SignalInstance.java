/* Host stand-in: a signal sent to a running object. */
package com.nomagic.magicdraw.simulation.execution;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;

public class SignalInstance {
    private final Signal signal;

    SignalInstance(Signal signal) {
        this.signal = signal;
    }

    public Signal getSignal() {
        return signal;
    }
}
