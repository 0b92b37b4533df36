/* Host stand-in: a property (an option, a symbol setting) known by its id, holding a value. */
package com.nomagic.magicdraw.properties;

public abstract class Property {
    private final String id;
    private Object value;

    protected Property(String id, Object value) {
        this.id = id;
        this.value = value;
    }

    public String getID() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
