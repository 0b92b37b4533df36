/* Host stand-in: the UML metamodel interface Namespace (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface Namespace extends NamedElement {
    Collection<NamedElement> getOwnedMember();
    Collection<Diagram> getOwnedDiagram();
}
