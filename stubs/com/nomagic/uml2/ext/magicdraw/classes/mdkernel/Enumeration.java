/* Host stand-in: the UML metamodel interface Enumeration (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface Enumeration extends Classifier {
}
