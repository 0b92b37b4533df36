/* OMF replacement: the framework feature FocusGuardFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_core_framework.feature.focusguard;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class FocusGuardFeature extends SimpleFeature {
    public FocusGuardFeature() {
        super("Focus Guard");
    }
}
