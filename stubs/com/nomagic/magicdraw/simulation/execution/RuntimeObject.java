/* Host stand-in: the running object of a simulated block. */
package com.nomagic.magicdraw.simulation.execution;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;

import java.util.List;

public class RuntimeObject {
    private final Classifier type;
    private final SimulationExecution execution;

    RuntimeObject(Classifier type, SimulationExecution execution) {
        this.type = type;
        this.execution = execution;
    }

    public List<Classifier> getTypes() {
        return List.of(type);
    }

    /** The states the object is in now, outermost first. */
    public List<State> getActiveStates() {
        return execution.getActiveStates();
    }

    public SimulationExecution getExecution() {
        return execution;
    }
}
