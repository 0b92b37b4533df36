/* Host stand-in: the UML metamodel interface Region (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Namespace;
import java.util.Collection;

public interface Region extends Namespace {
    Collection<Vertex> getSubvertex();
    Collection<Transition> getTransition();
    State getState();
}
