/* Host stand-in: the UML metamodel interface ActivityNode (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityEdge;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import java.util.Collection;

public interface ActivityNode extends NamedElement {
    Collection<ActivityEdge> getIncoming();
    Collection<ActivityEdge> getOutgoing();
    Activity getActivity();
    void setActivity(Activity activity);
}
