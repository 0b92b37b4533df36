/* Host stand-in: a property holding a text. */
package com.nomagic.magicdraw.properties;

public class StringProperty extends Property {
    public StringProperty(String id, String value) {
        super(id, value);
    }
}
