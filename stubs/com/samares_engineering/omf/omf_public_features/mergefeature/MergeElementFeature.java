/* OMF replacement: the framework feature MergeElementFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.mergefeature;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class MergeElementFeature extends SimpleFeature {
    public MergeElementFeature() {
        super("Merge Element");
    }
}
