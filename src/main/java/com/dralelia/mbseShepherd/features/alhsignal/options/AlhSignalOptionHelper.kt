/*
 * Declares the feature's two environment options, a logging switch and a signal-name filter, and
 * exposes them as typed properties. getAllOptions builds both options in the plugin's environment
 * options group. The accessors then read and write them through getPropertyByName using the same
 * name constants, which is what ties each accessor to its option. The listeners, the signal action
 * and AlhSimulationUiLog read these properties at call time, so edits take effect on the next
 * event.
 */
package com.dralelia.mbseShepherd.features.alhsignal.options

import com.nomagic.magicdraw.core.options.AbstractPropertyOptionsGroup
import com.nomagic.magicdraw.properties.BooleanProperty
import com.nomagic.magicdraw.properties.StringProperty
import com.samares_engineering.omf.omf_core_framework.errors.exceptions.core.FeatureRegisteringException
import com.samares_engineering.omf.omf_core_framework.feature.EnvOptionsHelper
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.OptionImpl
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.OptionKind

class AlhSignalOptionHelper(feature: OMFFeature?) : EnvOptionsHelper(feature) {

    companion object {
        /**
         * These strings are the IDs given to the BooleanProperty and StringProperty and the keys
         * the accessors look up, so each must stay identical in both places.
         */
        const val LISTENER_ENABLED = "Log simulation states and signals (ALH / CST)"
        const val SIGNAL_NAME_FILTER = "Signal name filter (empty = all signals)"
    }

    private val group = "ALH simulation signals"

    override fun getAllOptions(): List<Option> {
        // On by default; building either option throws FeatureRegisteringException if the plugin
        // has no environment options group.
        val enabledOption = OptionImpl(
            BooleanProperty(LISTENER_ENABLED, true),
            group,
            feature.plugin.environmentOptionsGroup.orElseThrow {
                FeatureRegisteringException("Environment options group not registered for plugin")
            } as AbstractPropertyOptionsGroup,
            OptionKind.Environment
        )
        // Defaults to empty, which LogCapturedSignalAction treats as matching every signal.
        val filterOption = OptionImpl(
            StringProperty(SIGNAL_NAME_FILTER, ""),
            group,
            feature.plugin.environmentOptionsGroup.orElseThrow {
                FeatureRegisteringException("Environment options group not registered for plugin")
            } as AbstractPropertyOptionsGroup,
            OptionKind.Environment
        )
        return listOf(enabledOption, filterOption)
    }

    /**
     * The unchecked cast fails with ClassCastException if the stored value is not a Boolean.
     */
    var isListenerEnabled: Boolean
        get() = getPropertyByName(LISTENER_ENABLED).value as Boolean
        set(value) {
            getPropertyByName(LISTENER_ENABLED).value = value
        }

    /**
     * Returned untrimmed; LogCapturedSignalAction trims it before comparing.
     */
    var signalNameFilter: String
        get() = getPropertyByName(SIGNAL_NAME_FILTER).value as String
        set(value) {
            getPropertyByName(SIGNAL_NAME_FILTER).value = value
        }
}
