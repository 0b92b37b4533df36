/* Host stand-in: the UML metamodel interface TimeExpression (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdsimpletime;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification;

public interface TimeExpression extends ValueSpecification {
    ValueSpecification getExpr();
    void setExpr(ValueSpecification expr);
}
