/* Host stand-in: a group of environment options, known by its id. */
package com.nomagic.magicdraw.core.options;

public abstract class AbstractPropertyOptionsGroup {
    private final String id;
    private final String name;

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
}
