/* Host stand-in: the UML metamodel interface MergeNode (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;

public interface MergeNode extends ActivityNode {
}
