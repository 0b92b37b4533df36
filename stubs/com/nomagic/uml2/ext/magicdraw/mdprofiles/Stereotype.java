/* Host stand-in: the UML metamodel interface Stereotype (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.mdprofiles;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class;

public interface Stereotype extends Class {
}
