/* Host stand-in: the UML metamodel interface FinalState (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

public interface FinalState extends State {
}
