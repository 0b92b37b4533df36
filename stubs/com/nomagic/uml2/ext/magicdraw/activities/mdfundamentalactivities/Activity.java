/* Host stand-in: the UML metamodel interface Activity (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityEdge;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import java.util.Collection;

public interface Activity extends Behavior {
    Collection<ActivityNode> getNode();
    Collection<ActivityEdge> getEdge();
}
