/* Host stand-in: the UML metamodel interface Transition (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Namespace;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import java.util.Collection;

public interface Transition extends Namespace {
    Vertex getSource();
    void setSource(Vertex source);
    Vertex getTarget();
    void setTarget(Vertex target);
    Collection<Trigger> getTrigger();
    Behavior getEffect();
    void setEffect(Behavior effect);
    Region getContainer();
    Constraint getGuard();
    void setGuard(Constraint guard);
    TransitionKindEnum getKind();
    void setKind(TransitionKindEnum kind);
}
