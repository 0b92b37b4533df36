/* OMF replacement: a feature's access to its environment options, found by id in the plug-in's options group. */
package com.samares_engineering.omf.omf_core_framework.feature;

import com.nomagic.magicdraw.properties.Property;
import com.samares_engineering.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option;

import java.util.ArrayList;
import java.util.List;

public abstract class EnvOptionsHelper {
    private final OMFFeature feature;

    protected EnvOptionsHelper(OMFFeature feature) {
        this.feature = feature;
    }

    public OMFFeature getFeature() {
        return feature;
    }

    public List<Option> getAllOptions() {
        return new ArrayList<>();
    }

    public Property getPropertyByName(String name) {
        return feature.getPlugin().getEnvironmentOptionsGroup()
                .orElseThrow(() -> new FeatureRegisteringException("Environment options group not registered for plugin"))
                .getProperty(name);
    }
}
