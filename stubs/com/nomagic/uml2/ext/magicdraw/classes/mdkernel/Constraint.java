/* Host stand-in: the UML metamodel interface Constraint (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface Constraint extends PackageableElement {
    ValueSpecification getSpecification();
    void setSpecification(ValueSpecification specification);
    Collection<Element> getConstrainedElement();
}
