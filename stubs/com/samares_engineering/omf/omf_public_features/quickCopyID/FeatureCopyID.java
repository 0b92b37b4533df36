/* OMF replacement: the framework feature FeatureCopyID; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.quickCopyID;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class FeatureCopyID extends SimpleFeature {
    public FeatureCopyID() {
        super("Copy ID");
    }
}
