/* Host stand-in: the UML metamodel interface Action (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;
import java.util.Collection;

public interface Action extends ActivityNode {
    Collection<OutputPin> getOutput();
}
