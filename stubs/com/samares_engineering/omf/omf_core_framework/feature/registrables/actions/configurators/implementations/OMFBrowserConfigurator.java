/* OMF replacement: the configurator of the host's browser menu. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.OMFActionsConfigurator;

public class OMFBrowserConfigurator extends OMFActionsConfigurator {
    public OMFBrowserConfigurator() {
        super("browser");
    }
}
