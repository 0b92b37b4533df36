/* Host stand-in: the UML metamodel interface Vertex (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import java.util.Collection;

public interface Vertex extends NamedElement {
    Collection<Transition> getIncoming();
    Collection<Transition> getOutgoing();
    Region getContainer();
    void setContainer(Region region);
}
