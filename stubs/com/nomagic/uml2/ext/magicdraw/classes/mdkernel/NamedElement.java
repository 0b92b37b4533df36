/* Host stand-in: the UML metamodel interface NamedElement (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Dependency;
import java.util.Collection;

public interface NamedElement extends Element {
    String getName();
    void setName(String name);
    String getQualifiedName();
    Collection<Dependency> getClientDependency();
}
