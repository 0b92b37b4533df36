/* Host stand-in: the UML metamodel interface ChangeEvent (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification;

public interface ChangeEvent extends Event {
    ValueSpecification getChangeExpression();
}
