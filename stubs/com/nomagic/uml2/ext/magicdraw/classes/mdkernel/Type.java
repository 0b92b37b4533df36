/* Host stand-in: the UML metamodel interface Type (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface Type extends PackageableElement {
    Collection<TypedElement> get_typedElementOfType();
}
