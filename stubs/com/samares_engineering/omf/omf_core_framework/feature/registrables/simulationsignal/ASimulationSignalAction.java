/* OMF replacement: what a feature does with the simulation signals its engine accepts. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal;

import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;

public abstract class ASimulationSignalAction {
    private OMFFeature feature;

    public abstract boolean eventMatches(SimulationSignalEvent event);

    public abstract void process(SimulationSignalEvent event);

    public OMFFeature getFeature() {
        return feature;
    }

    public void setFeature(OMFFeature feature) {
        this.feature = feature;
    }
}
