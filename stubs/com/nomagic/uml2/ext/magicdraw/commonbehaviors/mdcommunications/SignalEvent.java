/* Host stand-in: the UML metamodel interface SignalEvent (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

public interface SignalEvent extends Event {
    Signal getSignal();
    void setSignal(Signal signal);
}
