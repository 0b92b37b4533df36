/* Host stand-in: the UML metamodel interface Package (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import java.util.Collection;

public interface Package extends Namespace, PackageableElement, com.nomagic.uml2.ext.magicdraw.packages.Package {
    Collection<PackageableElement> getPackagedElement();
    Collection<Package> getNestedPackage();
    Collection<Stereotype> getOwnedStereotype();
}
