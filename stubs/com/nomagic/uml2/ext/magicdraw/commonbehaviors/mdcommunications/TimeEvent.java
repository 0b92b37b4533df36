/* Host stand-in: the UML metamodel interface TimeEvent (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdsimpletime.TimeExpression;

public interface TimeEvent extends Event {
    TimeExpression getWhen();
    void setWhen(TimeExpression when);
    boolean isRelative();
    void setRelative(boolean relative);
}
