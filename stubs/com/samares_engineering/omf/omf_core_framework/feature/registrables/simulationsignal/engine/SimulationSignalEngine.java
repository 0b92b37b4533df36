/* OMF replacement: a feature's set of simulation signal actions. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.ASimulationSignalAction;

import java.util.List;

public interface SimulationSignalEngine {
    List<ASimulationSignalAction> getSimulationSignalActions();
}
