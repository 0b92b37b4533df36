/* Host stand-in: the UML metamodel interface LiteralString (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface LiteralString extends ValueSpecification {
    String getValue();
    void setValue(String value);
}
