/*
 * Declares a single environment option that holds the location of the allowed-signals JSON file,
 * and turns its stored text into an absolute path. getAllOptions builds the option with the
 * plugin-relative bundled resource as its default. The getter and setter read and write that same
 * property through its display name. resolvedAllowedSignalsJsonPath tries, in order, the bundled
 * file for a blank setting, an existing absolute file, a path under the plugin folder, and a bare
 * file name under the plugin's resources folder.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel.options

import com.dralelia.mbseShepherd.MbseShepherdPluginPaths
import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup
import com.nomagic.magicdraw.properties.StringProperty
import com.samares_engineering.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException
import com.samares_engineering.omf.omf_core_framework.feature.EnvOptionsHelper
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.OptionImpl
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.OptionKind
import java.io.File

class PastureSentinelOptionHelper(feature: OMFFeature?) : EnvOptionsHelper(feature) {
    private val group = "Pasture Sentinel (Shepherd simulation)"

    override fun getAllOptions(): List<Option> {
        val allowedSignalsPathOption = OptionImpl(
            StringProperty(ALLOWED_SIGNALS_JSON_PATH, defaultAllowedSignalsJsonPath()),
            group,
            getFeature().plugin.environmentOptionsGroup.orElseThrow {
                // Registration fails if the plugin has no environment options group.
                FeatureRegisteringException("Environment options group not registered for plugin")
            } as AbstractPropertyOptionsGroup,
            OptionKind.Environment
        )
        return listOf<Option>(allowedSignalsPathOption)
    }

    fun getAllowedSignalsJsonPath(): String = getPropertyByName(ALLOWED_SIGNALS_JSON_PATH).value as String
    fun setAllowedSignalsJsonPath(value: String) {
        getPropertyByName(ALLOWED_SIGNALS_JSON_PATH).setValue(value)
    }

    /**
     * Example: the default "resources/pasture/pasture-sentinel-allowed-signals.json" is relative,
     * so it resolves at the under-plugin step, while a blank or all-space value returns the
     * bundled file directly.
     */
    fun resolvedAllowedSignalsJsonPath(): String {
        val configured = getAllowedSignalsJsonPath().trim()
        if (configured.isEmpty()) {
            return bundledAllowedSignalsFile().absolutePath
        }
        val asDirect = File(configured)
        // An absolute path is used only if it names an existing regular file; otherwise it still
        // goes through plugin-relative resolution.
        if (asDirect.isAbsolute && asDirect.isFile) {
            return asDirect.absolutePath
        }
        val underPlugin = MbseShepherdPluginPaths.resolveUnderPlugin(feature.plugin, configured)
        if (underPlugin.isFile) {
            return underPlugin.absolutePath
        }
        // A bare name such as my-signals.json is also tried as resources/my-signals.json; names
        // containing the platform separator skip this step.
        if (!configured.contains(File.separator)) {
            val cfgResources = MbseShepherdPluginPaths.resolveUnderPlugin(feature.plugin, "$RESOURCES_DIR/$configured")
            if (cfgResources.isFile) {
                return cfgResources.absolutePath
            }
        }
        // If no candidate exists, the plugin-relative path is still returned, so callers may get a
        // path to a missing file.
        return underPlugin.absolutePath
    }

    private fun bundledAllowedSignalsFile(): File =
        MbseShepherdPluginPaths.resolveUnderPlugin(feature.plugin, "$RESOURCES_DIR/$BUNDLED_RESOURCE")

    companion object {
        private const val RESOURCES_DIR = "resources"
        const val ALLOWED_SIGNALS_JSON_PATH = "Allowed pasture signals (JSON file path)"
        const val BUNDLED_RESOURCE = "pasture/pasture-sentinel-allowed-signals.json"
        const val DEFAULT_RELATIVE_ALLOWED_SIGNALS_JSON = "$RESOURCES_DIR/$BUNDLED_RESOURCE"

        fun defaultAllowedSignalsJsonPath(): String = DEFAULT_RELATIVE_ALLOWED_SIGNALS_JSON
    }
}
