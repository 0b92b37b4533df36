/* Host stand-in: the UML metamodel interface Model (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;

public interface Model extends Package {
}
