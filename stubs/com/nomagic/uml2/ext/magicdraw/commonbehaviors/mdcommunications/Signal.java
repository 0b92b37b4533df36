/* Host stand-in: the UML metamodel interface Signal (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message;
import java.util.Collection;

public interface Signal extends Classifier {
    Collection<SignalEvent> get_signalEventOfSignal();
    Collection<SendSignalAction> get_sendSignalActionOfSignal();
    /**
     * Plain elements here; the real API returns broadcast signal actions, then receptions.
     */
    Collection<Element> get_broadcastSignalActionOfSignal();
    Collection<Element> get_receptionOfSignal();
    Collection<Message> get_messageOfSignature();
}
