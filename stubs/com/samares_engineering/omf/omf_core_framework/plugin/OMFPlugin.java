/* OMF replacement: what features know of the plug-in that registers them. */
package com.samares_engineering.omf.omf_core_framework.plugin;

import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.ui.environmentoptions.OMFPropertyOptionsGroup;

import java.util.List;
import java.util.Optional;

public interface OMFPlugin {
    List<OMFFeature> getFeatures();

    Optional<OMFPropertyOptionsGroup> getEnvironmentOptionsGroup();
}
