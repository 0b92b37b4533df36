/* Host stand-in: the options of a project ("Apply Filter" in the containment tree, on by default). */
package com.nomagic.magicdraw.core;

public class ProjectOptions {
    private boolean filterEnabled = true;

    public boolean isFilterEnabled() {
        return filterEnabled;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        this.filterEnabled = filterEnabled;
    }
}
