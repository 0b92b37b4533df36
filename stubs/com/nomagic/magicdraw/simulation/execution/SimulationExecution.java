/*
 * Host stand-in: one simulation run of a block's classifier-behaviour state machine. Starting enters
 * the target of each region's initial pseudostate; a signal sent to the running object takes the first
 * outgoing transition of an active state (innermost first) that a signal event of that name triggers,
 * leaves the source state (and the states inside it), runs the effect and enters the target (its
 * regions' initial states too). Entry and effect activities activate their actions; send signal actions
 * send to the object itself. Signals wait in a pool and are taken one at a time (run to completion);
 * a signal no transition accepts is dropped. Listeners hear of each state entered and left, transition taken,
 * signal sent and signal accepted.
 */
package com.nomagic.magicdraw.simulation.execution;

import com.nomagic.magicdraw.simulation.SimulationManager;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public class SimulationExecution {
    private final RuntimeObject object;
    private final Set<State> active = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Queue<Signal> pool = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean terminated;

    public SimulationExecution(Classifier block) {
        object = new RuntimeObject(block, this);
    }

    public RuntimeObject getObject() {
        return object;
    }

    public List<State> getActiveStates() {
        synchronized (active) {
            return new ArrayList<>(active);
        }
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void start(StateMachine machine) {
        tell(l -> l.executionStarted(this));
        busy.set(true);
        try {
            for (Region region : machine.getRegion()) enterInitial(region);
        } finally {
            busy.set(false);
        }
        drain();
    }

    public void terminate() {
        if (terminated) return;
        terminated = true;
        active.clear();
        pool.clear();
        tell(l -> l.executionTerminated(this));
    }

    /** Puts the signal in the object's pool and runs the pool unless a run is already doing so. */
    public void send(Signal signal) {
        if (terminated) return;
        pool.add(signal);
        drain();
    }

    private void drain() {
        while (!pool.isEmpty() && busy.compareAndSet(false, true)) {
            try {
                for (Signal signal = pool.poll(); signal != null && !terminated; signal = pool.poll()) dispatch(signal);
            } finally {
                busy.set(false);
            }
        }
    }

    private void dispatch(Signal signal) {
        List<State> states;
        synchronized (active) {
            states = new ArrayList<>(active);
        }
        Collections.reverse(states);
        for (State state : states) {
            for (Transition transition : state.getOutgoing()) {
                if (triggeredBy(transition, signal)) {
                    tell(l -> l.eventTriggered(new SignalInstance(signal)));
                    take(transition);
                    return;
                }
            }
        }
    }

    private static boolean triggeredBy(Transition transition, Signal signal) {
        for (Trigger trigger : transition.getTrigger()) {
            if (trigger.getEvent() instanceof SignalEvent event && event.getSignal() != null
                    && event.getSignal().getName() != null && event.getSignal().getName().equals(signal.getName())) {
                return true;
            }
        }
        return false;
    }

    private void take(Transition transition) {
        Vertex source = transition.getSource();
        List<State> left;
        synchronized (active) {
            left = active.stream().filter(state -> inside(state, source)).toList();
            active.removeAll(left);
        }
        left.forEach(state -> tell(l -> l.objectStateDeactivated(object, state)));
        tell(l -> l.elementActivated(transition, List.of(), object));
        run(transition.getEffect());
        enter(transition.getTarget());
    }

    private static boolean inside(Element element, Element container) {
        for (Element e = element; e != null; e = e.getOwner()) {
            if (e == container) return true;
        }
        return false;
    }

    private void enterInitial(Region region) {
        for (Vertex vertex : region.getSubvertex()) {
            if (vertex instanceof Pseudostate initial && initial.getKind() == PseudostateKindEnum.INITIAL) {
                initial.getOutgoing().stream().findFirst().ifPresent(this::take);
                return;
            }
        }
    }

    private void enter(Vertex vertex) {
        if (vertex instanceof State state) {
            active.add(state);
            tell(l -> l.objectStateActivated(object, state));
            run(state.getEntry());
            for (Region region : state.getRegion()) enterInitial(region);
        } else if (vertex instanceof Pseudostate) {
            vertex.getOutgoing().stream().findFirst().ifPresent(this::take);
        }
    }

    /** Activates the actions of an activity in order; a send signal action sends its signal to the object itself. */
    private void run(Behavior behavior) {
        if (!(behavior instanceof Activity activity)) return;
        for (ActivityNode node : activity.getNode()) {
            if (node instanceof Action action) tell(l -> l.elementActivated(action, List.of(), object));
            if (node instanceof SendSignalAction send && send.getSignal() != null) pool.add(send.getSignal());
        }
    }

    private static void tell(Consumer<SimulationExecutionListener> message) {
        for (SimulationExecutionListener listener : SimulationManager.listeners()) {
            try {
                message.accept(listener);
            } catch (RuntimeException e) {
                System.out.println("WARN simulation listener failed: " + e);
            }
        }
    }
}
