/* OMF replacement: a feature of the plug-in. */
package com.samares_engineering.omf.omf_core_framework.feature;

import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook;
import com.samares_engineering.omf.omf_core_framework.plugin.OMFPlugin;

import java.util.List;

public interface OMFFeature {
    String getName();

    OMFPlugin getPlugin();

    void register(OMFPlugin plugin);

    void unregister();

    List<UIAction> getActions();

    List<Hook> getHooks();
}
