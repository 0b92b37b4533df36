/* Host stand-in: the UML metamodel interface Profile (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.mdprofiles;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;

public interface Profile extends Package {
}
