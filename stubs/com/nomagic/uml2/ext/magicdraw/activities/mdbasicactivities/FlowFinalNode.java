/* Host stand-in: the UML metamodel interface FlowFinalNode (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;

public interface FlowFinalNode extends ActivityNode {
}
