/* Host stand-in: the UML metamodel interface Trigger (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;

public interface Trigger extends NamedElement {
    Event getEvent();
    void setEvent(Event event);
}
