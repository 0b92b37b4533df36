/*
 * OMF replacement: a feature made of what its init* methods return. Registering sets the plug-in,
 * makes the options helper, calls onRegistering(), adds the options to their group, then takes the
 * actions (each is handed the feature), the life-cycle hooks and the simulation signal engines (their
 * actions are handed the feature; the engines go to the dispatcher until the feature is unregistered).
 */
package com.samares_engineering.omf.omf_core_framework.feature;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.ASimulationSignalAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.SimulationSignalDispatcher;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine.SimulationSignalEngine;
import com.samares_engineering.omf.omf_core_framework.plugin.OMFPlugin;

import java.util.ArrayList;
import java.util.List;

public class SimpleFeature implements OMFFeature {
    private final String name;
    private OMFPlugin plugin;
    private List<UIAction> actions = new ArrayList<>();
    private List<Hook> hooks = new ArrayList<>();
    private List<SimulationSignalEngine> engines = new ArrayList<>();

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
        initEnvOptionsHelper();
        onRegistering();
        for (Option option : initOptions()) option.register();
        actions = initFeatureActions();
        for (UIAction action : actions) {
            if (action instanceof AUIAction uiAction) uiAction.setFeature(this);
        }
        hooks = initLifeCycleHooks();
        engines = initSimulationSignalEngines();
        for (SimulationSignalEngine engine : engines) {
            for (ASimulationSignalAction action : engine.getSimulationSignalActions()) action.setFeature(this);
            SimulationSignalDispatcher.getInstance().addEngine(engine);
        }
    }

    @Override
    public void unregister() {
        onUnregistering();
        engines.forEach(SimulationSignalDispatcher.getInstance()::removeEngine);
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

    public EnvOptionsHelper initEnvOptionsHelper() {
        return null;
    }

    public List<Option> initOptions() {
        return new ArrayList<>();
    }

    public List<SimulationSignalEngine> initSimulationSignalEngines() {
        return new ArrayList<>();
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
