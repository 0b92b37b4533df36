/* Host stand-in: the UML metamodel interface ObjectFlow (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities;

public interface ObjectFlow extends ActivityEdge {
}
