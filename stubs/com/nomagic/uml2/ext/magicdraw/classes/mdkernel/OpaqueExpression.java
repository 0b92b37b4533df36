/* Host stand-in: the UML metamodel interface OpaqueExpression (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface OpaqueExpression extends ValueSpecification {
    Collection<String> getBody();
    Collection<String> getLanguage();
}
