/* OMF replacement: an engine holding the actions added to it. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.ASimulationSignalAction;

import java.util.ArrayList;
import java.util.List;

public class ASimulationSignalEngine implements SimulationSignalEngine {
    private final List<ASimulationSignalAction> actions = new ArrayList<>();

    public void addSimulationSignalAction(ASimulationSignalAction action) {
        actions.add(action);
    }

    @Override
    public List<ASimulationSignalAction> getSimulationSignalActions() {
        return actions;
    }
}
