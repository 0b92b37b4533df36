/* Host stand-in: the environment option groups that plug-ins add. */
package com.nomagic.magicdraw.core.options;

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
}
