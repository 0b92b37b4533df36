/* Host stand-in: the UML metamodel interface InvocationAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;

public interface InvocationAction extends Action {
    Port getOnPort();
    void setOnPort(Port port);
}
