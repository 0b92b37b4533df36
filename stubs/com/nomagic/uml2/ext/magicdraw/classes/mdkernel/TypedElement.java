/* Host stand-in: the UML metamodel interface TypedElement (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface TypedElement extends NamedElement {
    Type getType();
    void setType(Type type);
}
