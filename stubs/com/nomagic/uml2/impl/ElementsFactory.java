/* Host stand-in: the project's element factory; each created element is not yet owned. */
package com.nomagic.uml2.impl;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.InputPin;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.OpaqueAction;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.OutputPin;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction;
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction;
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.ReadIsClassifiedObjectAction;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityFinalNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ControlFlow;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.FlowFinalNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.InitialNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ObjectFlow;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity;
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.DecisionNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.ForkNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.JoinNode;
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.MergeNode;
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Abstraction;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Association;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Comment;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Generalization;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.LiteralString;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.OpaqueExpression;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.TimeEvent;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdsimpletime.TimeExpression;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Interaction;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Lifeline;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.StateInvariant;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.ElementValue;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdusecases.UseCase;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.FinalState;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition;

/**
 * Each create method hands its interface to ModelObject.create, so every element returned is a
 * dynamic proxy served by one reflective handler rather than an instance of the tool's own
 * implementation class. The factory keeps no state besides the project, which each element stores
 * and journals its changes into.
 */
public class ElementsFactory {
    private final Project project;

    public ElementsFactory(Project project) {
        this.project = project;
    }

    public Abstraction createAbstractionInstance() {
        return ModelObject.create(project, Abstraction.class);
    }

    public AcceptEventAction createAcceptEventActionInstance() {
        return ModelObject.create(project, AcceptEventAction.class);
    }

    public ActivityFinalNode createActivityFinalNodeInstance() {
        return ModelObject.create(project, ActivityFinalNode.class);
    }

    public Activity createActivityInstance() {
        return ModelObject.create(project, Activity.class);
    }

    public Association createAssociationInstance() {
        return ModelObject.create(project, Association.class);
    }

    public CallBehaviorAction createCallBehaviorActionInstance() {
        return ModelObject.create(project, CallBehaviorAction.class);
    }

    public Comment createCommentInstance() {
        return ModelObject.create(project, Comment.class);
    }

    public ConnectorEnd createConnectorEndInstance() {
        return ModelObject.create(project, ConnectorEnd.class);
    }

    public Constraint createConstraintInstance() {
        return ModelObject.create(project, Constraint.class);
    }

    public ControlFlow createControlFlowInstance() {
        return ModelObject.create(project, ControlFlow.class);
    }

    public DecisionNode createDecisionNodeInstance() {
        return ModelObject.create(project, DecisionNode.class);
    }

    public ElementValue createElementValueInstance() {
        return ModelObject.create(project, ElementValue.class);
    }

    public FinalState createFinalStateInstance() {
        return ModelObject.create(project, FinalState.class);
    }

    public FlowFinalNode createFlowFinalNodeInstance() {
        return ModelObject.create(project, FlowFinalNode.class);
    }

    public ForkNode createForkNodeInstance() {
        return ModelObject.create(project, ForkNode.class);
    }

    public Generalization createGeneralizationInstance() {
        return ModelObject.create(project, Generalization.class);
    }

    public InformationFlow createInformationFlowInstance() {
        return ModelObject.create(project, InformationFlow.class);
    }

    public InitialNode createInitialNodeInstance() {
        return ModelObject.create(project, InitialNode.class);
    }

    public InputPin createInputPinInstance() {
        return ModelObject.create(project, InputPin.class);
    }

    public Interaction createInteractionInstance() {
        return ModelObject.create(project, Interaction.class);
    }

    public JoinNode createJoinNodeInstance() {
        return ModelObject.create(project, JoinNode.class);
    }

    public Lifeline createLifelineInstance() {
        return ModelObject.create(project, Lifeline.class);
    }

    public LiteralString createLiteralStringInstance() {
        return ModelObject.create(project, LiteralString.class);
    }

    public MergeNode createMergeNodeInstance() {
        return ModelObject.create(project, MergeNode.class);
    }

    public Message createMessageInstance() {
        return ModelObject.create(project, Message.class);
    }

    public ObjectFlow createObjectFlowInstance() {
        return ModelObject.create(project, ObjectFlow.class);
    }

    public OpaqueAction createOpaqueActionInstance() {
        return ModelObject.create(project, OpaqueAction.class);
    }

    public OpaqueExpression createOpaqueExpressionInstance() {
        return ModelObject.create(project, OpaqueExpression.class);
    }

    public OutputPin createOutputPinInstance() {
        return ModelObject.create(project, OutputPin.class);
    }

    public Profile createProfileInstance() {
        return ModelObject.create(project, Profile.class);
    }

    public Property createPropertyInstance() {
        return ModelObject.create(project, Property.class);
    }

    public Pseudostate createPseudostateInstance() {
        return ModelObject.create(project, Pseudostate.class);
    }

    public ReadIsClassifiedObjectAction createReadIsClassifiedObjectActionInstance() {
        return ModelObject.create(project, ReadIsClassifiedObjectAction.class);
    }

    public Region createRegionInstance() {
        return ModelObject.create(project, Region.class);
    }

    public SendSignalAction createSendSignalActionInstance() {
        return ModelObject.create(project, SendSignalAction.class);
    }

    public SignalEvent createSignalEventInstance() {
        return ModelObject.create(project, SignalEvent.class);
    }

    public Signal createSignalInstance() {
        return ModelObject.create(project, Signal.class);
    }

    public State createStateInstance() {
        return ModelObject.create(project, State.class);
    }

    public StateInvariant createStateInvariantInstance() {
        return ModelObject.create(project, StateInvariant.class);
    }

    public StateMachine createStateMachineInstance() {
        return ModelObject.create(project, StateMachine.class);
    }

    public TimeEvent createTimeEventInstance() {
        return ModelObject.create(project, TimeEvent.class);
    }

    public TimeExpression createTimeExpressionInstance() {
        return ModelObject.create(project, TimeExpression.class);
    }

    public Transition createTransitionInstance() {
        return ModelObject.create(project, Transition.class);
    }

    public Trigger createTriggerInstance() {
        return ModelObject.create(project, Trigger.class);
    }

    public UseCase createUseCaseInstance() {
        return ModelObject.create(project, UseCase.class);
    }
}
