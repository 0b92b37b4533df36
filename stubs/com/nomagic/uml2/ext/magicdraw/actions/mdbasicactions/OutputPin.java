/* Host stand-in: the UML metamodel interface OutputPin (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

public interface OutputPin extends Pin {
}
