/*
 * OMF replacement: a feature made of what its init* methods return. Registering sets the plug-in,
 * calls onRegistering(), then takes the actions (each is handed the feature) and the life-cycle hooks.
 */
package com.samares_engineering.omf.omf_core_framework.feature;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;
import com.samares_engineering.omf.omf_core_framework.plugin.OMFPlugin;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeature implements OMFFeature {
    private final String name;
    private OMFPlugin plugin;
    private List<UIAction> actions = new ArrayList<>();
    private List<Hook> hooks = new ArrayList<>();

    public SimpleFeature(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public OMFPlugin getPlugin() {
        return plugin;
    }

    @Override
    public void register(OMFPlugin plugin) {
        this.plugin = plugin;
        onRegistering();
        actions = initFeatureActions();
        for (UIAction action : actions) {
            if (action instanceof AUIAction uiAction) uiAction.setFeature(this);
        }
        hooks = initLifeCycleHooks();
    }

    @Override
    public void unregister() {
        onUnregistering();
        plugin = null;
    }

    @Override
    public List<UIAction> getActions() {
        return actions;
    }

    @Override
    public List<Hook> getHooks() {
        return hooks;
    }

    public List<UIAction> initFeatureActions() {
        return new ArrayList<>();
    }

    public List<Hook> initLifeCycleHooks() {
        return new ArrayList<>();
    }

    public void onRegistering() {
    }

    public void onUnregistering() {
    }
}
