/* Host stand-in: a property holding true or false. */
package com.nomagic.magicdraw.properties;

public class BooleanProperty extends Property {
    public BooleanProperty(String id, boolean value) {
        super(id, value);
    }
}
