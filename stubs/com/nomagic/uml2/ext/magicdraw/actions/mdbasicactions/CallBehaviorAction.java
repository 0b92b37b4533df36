/* Host stand-in: the UML metamodel interface CallBehaviorAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;

public interface CallBehaviorAction extends InvocationAction {
    Behavior getBehavior();
    void setBehavior(Behavior behavior);
}
