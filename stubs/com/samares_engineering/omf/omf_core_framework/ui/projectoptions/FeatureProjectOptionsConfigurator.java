/* OMF replacement: the single configurator of the features' project options. */
package com.samares_engineering.omf.omf_core_framework.ui.projectoptions;

public class FeatureProjectOptionsConfigurator {
    private static final FeatureProjectOptionsConfigurator INSTANCE = new FeatureProjectOptionsConfigurator();

    public static FeatureProjectOptionsConfigurator getInstance() {
        return INSTANCE;
    }
}
