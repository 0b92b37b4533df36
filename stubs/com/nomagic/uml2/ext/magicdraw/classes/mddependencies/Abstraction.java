/* Host stand-in: the UML metamodel interface Abstraction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mddependencies;

public interface Abstraction extends Dependency {
}
