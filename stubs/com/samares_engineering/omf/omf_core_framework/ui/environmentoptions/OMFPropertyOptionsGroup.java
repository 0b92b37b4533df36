/* OMF replacement: the plug-in's group of environment options. */
package com.samares_engineering.omf.omf_core_framework.ui.environmentoptions;

import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup;

public class OMFPropertyOptionsGroup extends AbstractPropertyOptionsGroup {
    public OMFPropertyOptionsGroup(String id, String name) {
        super(id, name);
    }
}
