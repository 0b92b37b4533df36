/* Host stand-in: the environment option groups that plug-ins add. */
package com.nomagic.magicdraw.core.options;

import com.nomagic.magicdraw.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentOptions {
    private final Map<String, AbstractPropertyOptionsGroup> groups = new LinkedHashMap<>();

    public void addGroup(AbstractPropertyOptionsGroup group) {
        groups.put(group.getID(), group);
    }

    public AbstractPropertyOptionsGroup getGroup(String id) {
        return groups.get(id);
    }

    /** The option property with this id, in whichever group holds it; null if none. */
    public Property getProperty(String id) {
        for (AbstractPropertyOptionsGroup group : groups.values()) {
            Property property = group.getProperty(id);
            if (property != null) return property;
        }
        return null;
    }
}
