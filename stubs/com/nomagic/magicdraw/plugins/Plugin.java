/* Host stand-in: the base of a plug-in that the host loads from plugin.xml. */
package com.nomagic.magicdraw.plugins;

public abstract class Plugin {
    private PluginDescriptor descriptor;

    public abstract void init();

    public abstract boolean close();

    public abstract boolean isSupported();

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    public void setDescriptor(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }
}
