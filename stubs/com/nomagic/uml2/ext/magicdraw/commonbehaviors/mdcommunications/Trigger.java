/* Host stand-in: the UML metamodel interface Trigger (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;
import java.util.Collection;

public interface Trigger extends NamedElement {
    Event getEvent();
    void setEvent(Event event);
    Collection<Port> getPort();
}
