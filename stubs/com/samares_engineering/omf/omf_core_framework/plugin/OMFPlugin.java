/* OMF replacement: what features know of the plug-in that registers them. */
package com.samares_engineering.omf.omf_core_framework.plugin;

import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;

import java.util.List;

public interface OMFPlugin {
    List<OMFFeature> getFeatures();
}
