/* Host stand-in: what a simulation run tells its listeners (every method does nothing unless overridden). */
package com.nomagic.magicdraw.simulation.execution;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State;

import java.util.Collection;

public interface SimulationExecutionListener {
    default void executionStarted(Object execution) {
    }

    default void executionTerminated(Object execution) {
    }

    /** A signal instance was accepted by the running object (it triggered a transition). */
    default void eventTriggered(Object signalInstance) {
    }

    /** A model element ran: a transition taken, a send signal action of an entry or effect activity. */
    default void elementActivated(Element element, Collection<?> values, Object context) {
    }

    default void objectStateActivated(Object runtimeObject, State state) {
    }

    /** The running object left the state. */
    default void objectStateDeactivated(Object runtimeObject, State state) {
    }
}
