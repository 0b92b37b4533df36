/* Host stand-in: the UML metamodel interface CallOperationAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Operation;

public interface CallOperationAction extends InvocationAction {
    Operation getOperation();
}
