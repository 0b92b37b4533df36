/* Host stand-in: the UML metamodel interface Message (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;

public interface Message extends NamedElement {
    NamedElement getSignature();
    void setSignature(NamedElement signature);
}
