/* Host stand-in: the UML metamodel interface AnyReceiveEvent (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

public interface AnyReceiveEvent extends Event {
}
