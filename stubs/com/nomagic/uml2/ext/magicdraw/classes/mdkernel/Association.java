/* Host stand-in: the UML metamodel interface Association (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface Association extends Classifier {
    Collection<Property> getMemberEnd();
    Collection<Property> getOwnedEnd();
}
