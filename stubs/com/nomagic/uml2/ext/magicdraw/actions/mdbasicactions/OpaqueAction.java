/* Host stand-in: the UML metamodel interface OpaqueAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import java.util.Collection;

public interface OpaqueAction extends Action {
    Collection<String> getBody();
}
