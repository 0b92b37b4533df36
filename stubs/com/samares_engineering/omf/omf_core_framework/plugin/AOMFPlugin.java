/*
 * OMF replacement: the plug-in life cycle. init() keeps what the init* overrides return, adds the
 * environment option group and the project listener to the host, registers each feature in list
 * order (its actions go to the menus its annotations name) and calls onPluginInit(); close()
 * unregisters the features.
 */
package com.samares_engineering.omf.omf_core_framework.plugin;

import com.nomagic.magicdraw.core.Application;
import com.nomagic.magicdraw.plugins.Plugin;
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger;
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.BrowserAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MenuAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.OMFActionsConfigurator;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFBrowserConfigurator;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFDiagramConfigurator;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators.implementations.OMFMainMenuConfigurator;
import com.samares_engineering.omf.omf_core_framework.listeners.IListenerManager;
import com.samares_engineering.omf.omf_core_framework.listeners.listeners.ProjectListener;
import com.samares_engineering.omf.omf_core_framework.ui.environmentoptions.OMFPropertyOptionsGroup;
import com.samares_engineering.omf.omf_core_framework.ui.projectoptions.FeatureProjectOptionsConfigurator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public abstract class AOMFPlugin extends Plugin implements OMFPlugin {
    private final List<OMFFeature> features = new ArrayList<>();
    private Map<Class<?>, OMFActionsConfigurator> configurators;
    private ProjectListener projectListener;
    private OMFPropertyOptionsGroup environmentOptionsGroup;

    public abstract List<OMFFeature> initFeatures();

    public abstract void onPluginInit();

    public abstract OMFBrowserConfigurator initFeatureRegisteringBrowserConfigurator();

    public abstract OMFDiagramConfigurator initFeatureRegisteringDiagramConfigurator();

    public abstract OMFMainMenuConfigurator initFeatureRegisteringMainMenuConfigurator();

    public abstract OMFPropertyOptionsGroup initFeatureRegisteringEnvironmentOptionGroup();

    public abstract FeatureProjectOptionsConfigurator initFeatureRegisteringProjectOptionGroup();

    public abstract ProjectListener initProjectListener();

    public abstract IListenerManager initListenerManager();

    @Override
    public void init() {
        configurators = Map.of(BrowserAction.class, initFeatureRegisteringBrowserConfigurator(),
                DiagramAction.class, initFeatureRegisteringDiagramConfigurator(),
                MenuAction.class, initFeatureRegisteringMainMenuConfigurator());
        environmentOptionsGroup = initFeatureRegisteringEnvironmentOptionGroup();
        Application.getInstance().getEnvironmentOptions().addGroup(environmentOptionsGroup);
        initFeatureRegisteringProjectOptionGroup();
        initListenerManager();
        projectListener = initProjectListener();
        Application.getInstance().addProjectEventListener(projectListener);
        Application.getInstance().addStartListener(this::started);
        for (OMFFeature feature : initFeatures()) {
            feature.register(this);
            features.add(feature);
            OMFLogger.statusToSystemConsole("[OMF] Feature registered: " + feature.getName());
            for (UIAction action : feature.getActions()) {
                configurators.forEach((annotation, configurator) -> {
                    if (action.getClass().isAnnotationPresent(annotation.asSubclass(java.lang.annotation.Annotation.class))) {
                        configurator.addAction(action);
                    }
                });
            }
        }
        onPluginInit();
    }

    /** Runs the start hooks of the features once the host has started; a failing hook is logged. */
    private void started() {
        for (OMFFeature feature : features) {
            for (Hook hook : feature.getHooks()) {
                try {
                    if (hook instanceof AOnMagicDrawStartHook start) start.onMagicDrawStart();
                } catch (Exception e) {
                    OMFLogger.warn("Start hook of " + feature.getName() + " failed: " + e);
                }
            }
        }
    }

    @Override
    public List<OMFFeature> getFeatures() {
        return features;
    }

    @Override
    public Optional<OMFPropertyOptionsGroup> getEnvironmentOptionsGroup() {
        return Optional.ofNullable(environmentOptionsGroup);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean close() {
        for (OMFFeature feature : features) {
            for (UIAction action : feature.getActions()) configurators.values().forEach(c -> c.removeAction(action));
            feature.unregister();
        }
        features.clear();
        Application.getInstance().removeProjectEventListener(projectListener);
        return true;
    }
}
