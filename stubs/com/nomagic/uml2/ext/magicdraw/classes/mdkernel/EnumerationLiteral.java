/* Host stand-in: the UML metamodel interface EnumerationLiteral (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface EnumerationLiteral extends NamedElement {
    Enumeration getEnumeration();
}
