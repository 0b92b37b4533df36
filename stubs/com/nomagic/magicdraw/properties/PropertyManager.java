/* Host stand-in: an ordered bag of properties, e.g. the settings given to a symbol. */
package com.nomagic.magicdraw.properties;

import java.util.ArrayList;
import java.util.List;

public class PropertyManager {
    private final List<Property> properties = new ArrayList<>();

    public void addProperty(Property property) {
        properties.add(property);
    }

    public List<Property> getProperties() {
        return properties;
    }
}
