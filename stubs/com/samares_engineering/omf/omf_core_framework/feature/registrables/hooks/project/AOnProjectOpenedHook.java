/* OMF replacement: a hook run when the host opens a project. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.project;

import com.nomagic.magicdraw.core.Project;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;

public abstract class AOnProjectOpenedHook implements Hook {
    public abstract void onProjectOpened(Project project);
}
