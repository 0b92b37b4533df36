/* Host stand-in: starts and stops simulation runs of blocks and keeps the listeners of every run. */
package com.nomagic.magicdraw.simulation;

import com.nomagic.magicdraw.simulation.execution.RuntimeObject;
import com.nomagic.magicdraw.simulation.execution.SimulationExecution;
import com.nomagic.magicdraw.simulation.execution.SimulationExecutionListener;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.BehavioredClassifier;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SimulationManager {
    private static final List<SimulationExecutionListener> LISTENERS = new CopyOnWriteArrayList<>();

    private SimulationManager() {
    }

    public static void registerSimulationExecutionListener(SimulationExecutionListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterSimulationExecutionListener(SimulationExecutionListener listener) {
        LISTENERS.remove(listener);
    }

    public static List<SimulationExecutionListener> listeners() {
        return LISTENERS;
    }

    /**
     * Runs the block's classifier-behaviour state machine (the stand-in always starts at once, whatever
     * [start] says); null when the element has no state machine to run.
     */
    public static SimulationExecution execute(Element element, boolean start) {
        if (!(element instanceof BehavioredClassifier block)
                || !(block.getClassifierBehavior() instanceof StateMachine machine)) {
            return null;
        }
        SimulationExecution execution = new SimulationExecution(block);
        execution.start(machine);
        return execution;
    }

    public static void terminate(SimulationExecution execution) {
        execution.terminate();
    }

    /** The running object of the simulated block. */
    public static RuntimeObject getContext(SimulationExecution execution) {
        return execution.getObject();
    }
}
