package com.dralelia.mbseShepherd

import com.nomagic.magicdraw.plugins.Plugin
import com.samares_engineering.omf.omf_core_framework.plugin.OMFPlugin
import java.io.File

/**
 * Paths under the OMF plugin installation.
 */
object MbseShepherdPluginPaths {
    /** Directory of this plugin, taken from its MagicDraw plugin descriptor. */
    fun pluginDirectory(plugin: OMFPlugin): File =
        (plugin as? Plugin ?: error("OMF plugin is not a MagicDraw Plugin instance"))
            .getDescriptor().getPluginDirectory()

    /** File under the plugin root; [relativePath] is trimmed first. */
    fun resolveUnderPlugin(plugin: OMFPlugin, relativePath: String): File =
        File(pluginDirectory(plugin), relativePath.trim())
}
