/* OMF replacement: runs the project-opened hooks of the plug-in's features when the host opens a project. */
package com.samares_engineering.omf.omf_core_framework.listeners.listeners;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.core.project.ProjectEventListener;
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.project.AOnProjectOpenedHook;
import com.samares_engineering.omf.omf_core_framework.plugin.OMFPlugin;

public class ProjectListener implements ProjectEventListener {
    private final OMFPlugin plugin;

    public ProjectListener(OMFPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void projectOpened(Project project) {
        for (OMFFeature feature : plugin.getFeatures()) {
            for (Hook hook : feature.getHooks()) {
                if (hook instanceof AOnProjectOpenedHook opened) opened.onProjectOpened(project);
            }
        }
    }
}
