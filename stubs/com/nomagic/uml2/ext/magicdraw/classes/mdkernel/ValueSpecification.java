/* Host stand-in: the UML metamodel interface ValueSpecification (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface ValueSpecification extends TypedElement, PackageableElement {
}
