/* Host stand-in: what plugin.xml says of a plug-in, and the folder it stands in. */
package com.nomagic.magicdraw.plugins;

import java.io.File;

public class PluginDescriptor {
    private final String id;
    private final String className;
    private final File pluginDirectory;

    public PluginDescriptor(String id, String className, File pluginDirectory) {
        this.id = id;
        this.className = className;
        this.pluginDirectory = pluginDirectory;
    }

    public String getID() {
        return id;
    }

    public String getClassName() {
        return className;
    }

    public File getPluginDirectory() {
        return pluginDirectory;
    }
}
