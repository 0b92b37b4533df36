/* OMF replacement: the framework feature ReverseItemFlowFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.reverseitemflow;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class ReverseItemFlowFeature extends SimpleFeature {
    public ReverseItemFlowFeature() {
        super("Reverse Item Flow");
    }
}
