/* OMF replacement: hands each simulation signal event to every registered action that matches it. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine.SimulationSignalEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimulationSignalDispatcher {
    private static final SimulationSignalDispatcher INSTANCE = new SimulationSignalDispatcher();
    private final List<SimulationSignalEngine> engines = new CopyOnWriteArrayList<>();

    public static SimulationSignalDispatcher getInstance() {
        return INSTANCE;
    }

    public void addEngine(SimulationSignalEngine engine) {
        engines.add(engine);
    }

    public void removeEngine(SimulationSignalEngine engine) {
        engines.remove(engine);
    }

    public void dispatch(SimulationSignalEvent event) {
        for (SimulationSignalEngine engine : engines) {
            for (ASimulationSignalAction action : engine.getSimulationSignalActions()) {
                if (action.eventMatches(event)) action.process(event);
            }
        }
    }
}
