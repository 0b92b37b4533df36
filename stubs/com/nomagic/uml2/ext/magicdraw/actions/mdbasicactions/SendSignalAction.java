/* Host stand-in: the UML metamodel interface SendSignalAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;

public interface SendSignalAction extends InvocationAction {
    Signal getSignal();
    void setSignal(Signal signal);
}
