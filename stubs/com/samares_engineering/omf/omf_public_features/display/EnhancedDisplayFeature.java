/* OMF replacement: the framework feature EnhancedDisplayFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.display;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class EnhancedDisplayFeature extends SimpleFeature {
    public EnhancedDisplayFeature() {
        super("Enhanced Display");
    }
}
