/* Host stand-in: the UML metamodel interface Behavior (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors;

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ObjectFlow;
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.DecisionNode;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition;
import java.util.Collection;

public interface Behavior extends Class {
    State get_stateOfDoActivity();
    State get_stateOfEntry();
    State get_stateOfExit();
    Transition get_transitionOfEffect();
    BehavioredClassifier get_behavioredClassifierOfClassifierBehavior();
    Collection<CallBehaviorAction> get_callBehaviorActionOfBehavior();
    Collection<DecisionNode> get_decisionNodeOfDecisionInput();
    Collection<ObjectFlow> get_objectFlowOfTransformation();
    Collection<ObjectFlow> get_objectFlowOfSelection();
    /**
     * These two give plain elements here; the real API returns behavior execution specifications
     * and parameters.
     */
    Collection<Element> get_behaviorExecutionSpecificationOfBehavior();
    Collection<Element> getOwnedParameter();
}
