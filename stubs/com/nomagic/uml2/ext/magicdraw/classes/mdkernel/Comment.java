/* Host stand-in: the UML metamodel interface Comment (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import java.util.Collection;

public interface Comment extends Element {
    String getBody();
    void setBody(String body);
    Collection<Element> getAnnotatedElement();
}
