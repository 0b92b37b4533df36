/* Host stand-in: a group of environment options, known by its id; it holds option properties by id. */
package com.nomagic.magicdraw.core.options;

import com.nomagic.magicdraw.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractPropertyOptionsGroup {
    private final String id;
    private final String name;
    private final Map<String, Property> properties = new LinkedHashMap<>();

    protected AbstractPropertyOptionsGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Adds an option property, shown under [group] in the options dialog. */
    public void addProperty(Property property, String group) {
        properties.put(property.getID(), property);
    }

    public Property getProperty(String id) {
        return properties.get(id);
    }
}
