/*
 * Plugs ALH simulation signal handling into the OMF feature lifecycle. initEnvOptionsHelper
 * creates the option helper and the block-state and action listeners that hold it. initOptions exposes that
 * helper's options, and initSimulationSignalEngines returns one engine with a signal-logging
 * action. A MagicDraw start hook then configures the UI log, subscribes the listeners and asks the
 * CST bridge to register. The options and the hook read lateinit fields that only
 * initEnvOptionsHelper sets, so it must run first, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.dralelia.mbseShepherd.features.alhsignal

import com.dralelia.mbseShepherd.features.alhsignal.actions.LogActivatedActionListener
import com.dralelia.mbseShepherd.features.alhsignal.actions.LogBlockStateChangeListener
import com.dralelia.mbseShepherd.features.alhsignal.actions.LogCapturedSignalAction
import com.dralelia.mbseShepherd.features.alhsignal.options.AlhSignalOptionHelper
import com.dralelia.mbseShepherd.features.alhsignal.simulation.ActivityActionTraceNotifier
import com.dralelia.mbseShepherd.features.alhsignal.simulation.AlhSimulationUiLog
import com.dralelia.mbseShepherd.features.alhsignal.simulation.BlockStateChangeNotifier
import com.dralelia.mbseShepherd.features.alhsignal.simulation.CstSimulationBridge
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.EnvOptionsHelper
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.options.option.Option
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine.ASimulationSignalEngine
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.engine.SimulationSignalEngine
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitor
import com.samares_engineering.omf.omf_core_framework.feature.registrables.simulationsignal.state.BlockStateMonitorRegistry

/**
 * Wires ALH simulation signal listeners into MagicDraw (start hooks, engines, options only).
 * UI logic lives in [com.dralelia.mbseShepherd.features.alhsignal.simulation.AlhSimulationUiLog]; CST bridge in
 * [com.dralelia.mbseShepherd.features.alhsignal.simulation.CstSimulationBridge].
 */
class AlhSignalFeature : SimpleFeature("ALH simulation signal listeners") {

    /**
     * Readable from outside but set only in initEnvOptionsHelper, so the options, the UI log and
     * the listener all use this one instance.
     */
    lateinit var alhSignalOptionHelper: AlhSignalOptionHelper
        private set

    private lateinit var logBlockStateChangeListener: LogBlockStateChangeListener
    private lateinit var logActivatedActionListener: LogActivatedActionListener

    /**
     * The helper is built before the listener because the listener's constructor takes it, and the
     * same helper is returned to the framework.
     */
    override fun initEnvOptionsHelper(): EnvOptionsHelper {
        alhSignalOptionHelper = AlhSignalOptionHelper(this)
        logBlockStateChangeListener = LogBlockStateChangeListener(alhSignalOptionHelper)
        logActivatedActionListener = LogActivatedActionListener(alhSignalOptionHelper)
        return alhSignalOptionHelper
    }

    /**
     * Registers the block with the shared BlockStateMonitorRegistry singleton and returns the
     * monitor that registration gives back.
     */
    fun monitor(block: Element): BlockStateMonitor {
        return BlockStateMonitorRegistry.getInstance().register(block)
    }


    override fun initOptions(): List<Option> =
        alhSignalOptionHelper.getAllOptions()

    override fun initSimulationSignalEngines(): List<SimulationSignalEngine> {
        // Exactly one engine with exactly one action, so every signal this engine captures is
        // handed to LogCapturedSignalAction.
        val engine = ASimulationSignalEngine()
        engine.addSimulationSignalAction(LogCapturedSignalAction())
        return listOf(engine)
    }

    /** Undoes what the start hook subscribed, so a later start does not leave two listeners. */
    override fun onUnregistering() {
        BlockStateChangeNotifier.removeListener(logBlockStateChangeListener)
        ActivityActionTraceNotifier.removeListener(logActivatedActionListener)
        CstSimulationBridge.instance.unregisterIfRegistered()
    }

    override fun initLifeCycleHooks(): List<Hook> {
        return listOf(object : AOnMagicDrawStartHook() {
            // This body uses only fields set in initEnvOptionsHelper and singletons, and the
            // bridge decides for itself whether registration takes place.
            override fun onMagicDrawStart() {
                AlhSimulationUiLog.configure(alhSignalOptionHelper)
                BlockStateChangeNotifier.addListener(logBlockStateChangeListener)
                ActivityActionTraceNotifier.addListener(logActivatedActionListener)
                CstSimulationBridge.instance.registerIfAvailable()
            }
        })
    }
}
