/* OMF replacement: the framework feature BridgeFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_core_framework.feature.bridge;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class BridgeFeature extends SimpleFeature {
    public BridgeFeature() {
        super("Bridge");
    }
}
