/* Host stand-in: the UML metamodel interface InputPin (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

public interface InputPin extends Pin {
}
