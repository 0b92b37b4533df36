/* OMF replacement: the single listener manager. */
package com.samares_engineering.omf.omf_core_framework.listeners;

public class ListenerManager implements IListenerManager {
    private static final ListenerManager INSTANCE = new ListenerManager();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }
}
