/* OMF replacement: the framework feature ProfileWrapperMcpFeature; the plug-in only creates it (name only). */
package com.samares_engineering.omf.omf_public_features.generateProfileClassWrapper;

import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature;

public class ProfileWrapperMcpFeature extends SimpleFeature {
    public ProfileWrapperMcpFeature() {
        super("Profile Wrapper MCP");
    }
}
