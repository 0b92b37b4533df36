/* Host stand-in: the UML metamodel interface Operation (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface Operation extends Namespace {
}
