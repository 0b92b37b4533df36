/* Host stand-in: the UML metamodel interface Dependency (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mddependencies;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.DirectedRelationship;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.PackageableElement;
import java.util.Collection;

public interface Dependency extends DirectedRelationship, PackageableElement {
    Collection<NamedElement> getClient();
    Collection<NamedElement> getSupplier();
}
