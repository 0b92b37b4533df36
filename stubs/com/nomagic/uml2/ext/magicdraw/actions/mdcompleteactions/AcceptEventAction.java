/* Host stand-in: the UML metamodel interface AcceptEventAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions;

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.OutputPin;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import java.util.Collection;

public interface AcceptEventAction extends Action {
    Collection<Trigger> getTrigger();
    Collection<OutputPin> getResult();
    Port getOnPort();
    void setOnPort(Port port);
}
