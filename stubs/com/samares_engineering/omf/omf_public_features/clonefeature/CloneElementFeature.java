/* OMF replacement: the framework feature CloneElementFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.clonefeature;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class CloneElementFeature extends SimpleFeature {
    public CloneElementFeature() {
        super("Clone Element");
    }
}
