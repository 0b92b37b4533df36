/* Host stand-in: the UML metamodel interface StateMachine (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import java.util.Collection;

public interface StateMachine extends Behavior {
    Collection<Region> getRegion();
}
