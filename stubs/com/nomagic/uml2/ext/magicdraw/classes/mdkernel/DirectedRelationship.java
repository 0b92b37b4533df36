/* Host stand-in: the UML metamodel interface DirectedRelationship (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface DirectedRelationship extends Element {
    Collection<Element> getSource();
    Collection<Element> getTarget();
}
