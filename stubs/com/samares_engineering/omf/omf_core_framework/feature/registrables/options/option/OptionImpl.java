/* OMF replacement: an option made of a host property, shown under a group name in an options group. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option;

import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup;
import com.nomagic.magicdraw.properties.Property;

public class OptionImpl implements Option {
    private final Property property;
    private final String group;
    private final AbstractPropertyOptionsGroup optionsGroup;

    public OptionImpl(Property property, String group, AbstractPropertyOptionsGroup optionsGroup, OptionKind kind) {
        this.property = property;
        this.group = group;
        this.optionsGroup = optionsGroup;
    }

    @Override
    public void register() {
        optionsGroup.addProperty(property, group);
    }
}
