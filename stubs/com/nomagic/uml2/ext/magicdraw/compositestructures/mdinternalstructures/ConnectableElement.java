/* Host stand-in: the UML metamodel interface ConnectableElement (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.TypedElement;
import java.util.Collection;

public interface ConnectableElement extends TypedElement {
    Collection<ConnectorEnd> getEnd();
}
