/* Host stand-in: the UML metamodel interface ElementValue (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.mdprofiles;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification;

public interface ElementValue extends ValueSpecification {
    Element getElement();
    void setElement(Element element);
}
