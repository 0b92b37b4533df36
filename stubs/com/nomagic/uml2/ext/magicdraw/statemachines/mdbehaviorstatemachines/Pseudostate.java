/* Host stand-in: the UML metamodel interface Pseudostate (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

public interface Pseudostate extends Vertex {
    PseudostateKindEnum getKind();
    void setKind(PseudostateKindEnum kind);
    State getState();
}
