/* Host stand-in: the UML metamodel interface InteractionFragment (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;

public interface InteractionFragment extends NamedElement {
}
