/* OMF replacement: the configurator of the host's diagram menu. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.OMFActionsConfigurator;

public class OMFDiagramConfigurator extends OMFActionsConfigurator {
    public OMFDiagramConfigurator() {
        super("diagram");
    }
}
