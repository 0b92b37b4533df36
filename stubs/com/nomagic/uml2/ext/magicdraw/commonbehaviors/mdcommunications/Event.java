/* Host stand-in: the UML metamodel interface Event (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.PackageableElement;
import java.util.Collection;

public interface Event extends PackageableElement {
    Collection<Trigger> get_triggerOfEvent();
}
