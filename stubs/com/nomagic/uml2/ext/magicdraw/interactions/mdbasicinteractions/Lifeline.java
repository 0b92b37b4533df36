/* Host stand-in: the UML metamodel interface Lifeline (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectableElement;

public interface Lifeline extends NamedElement {
    ConnectableElement getRepresents();
    void setRepresents(ConnectableElement represents);
}
