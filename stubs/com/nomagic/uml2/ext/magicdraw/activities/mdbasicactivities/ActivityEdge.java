/* Host stand-in: the UML metamodel interface ActivityEdge (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities;

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.ValueSpecification;

public interface ActivityEdge extends NamedElement {
    ActivityNode getSource();
    void setSource(ActivityNode source);
    ActivityNode getTarget();
    void setTarget(ActivityNode target);
    Activity getActivity();
    void setActivity(Activity activity);
    ValueSpecification getGuard();
    void setGuard(ValueSpecification guard);
}
