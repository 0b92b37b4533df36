/* Host stand-in: the UML metamodel interface CallEvent (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Operation;

public interface CallEvent extends Event {
    Operation getOperation();
}
