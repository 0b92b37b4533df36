/* Host stand-in: the UML metamodel interface State (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Namespace;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import java.util.Collection;

public interface State extends Vertex, Namespace {
    Collection<Region> getRegion();
    Behavior getEntry();
    void setEntry(Behavior entry);
    Behavior getExit();
    void setExit(Behavior exit);
    Behavior getDoActivity();
    void setDoActivity(Behavior doActivity);
    StateMachine getSubmachine();
    Collection<Pseudostate> getConnectionPoint();
    Collection<Trigger> getDeferrableTrigger();
}
