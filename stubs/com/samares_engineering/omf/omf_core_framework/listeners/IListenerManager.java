/* OMF replacement: the manager of the framework's model listeners. */
package com.samares_engineering.omf.omf_core_framework.listeners;

public interface IListenerManager {
}
