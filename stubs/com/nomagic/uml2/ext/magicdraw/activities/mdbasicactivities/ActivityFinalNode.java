/* Host stand-in: the UML metamodel interface ActivityFinalNode (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;

public interface ActivityFinalNode extends ActivityNode {
}
