/* Host stand-in: the UML metamodel interface ControlFlow (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities;

public interface ControlFlow extends ActivityEdge {
}
