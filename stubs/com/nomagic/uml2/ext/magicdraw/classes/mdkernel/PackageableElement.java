/* Host stand-in: the UML metamodel interface PackageableElement (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface PackageableElement extends NamedElement {
}
