/*
 * Enables a simulation project option whenever a project opens. The single hook from
 * initLifeCycleHooks passes each opened project to enableFumlDecisionSemantics. That method reads
 * the boolean option through the simulation option manager and writes true only when it is false.
 * No state is kept between projects.
 */
package com.dralelia.mbseShepherd.features.simulationoptions

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.simulation.utils.SimulationMDOptionManager
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.project.AOnProjectOpenedHook

/**
 * Active automatiquement l'option de simulation ≪ Use fUML Decision semantics ≫
 * à l'ouverture de chaque projet, si elle n'est pas déjà active ; aucune action
 * utilisateur requise.
 */
class SimulationOptionsFeature : SimpleFeature("Simulation Options") {

    override fun initLifeCycleHooks(): List<Hook> = listOf(
        object : AOnProjectOpenedHook() {
            override fun onProjectOpened(project: Project) {
                enableFumlDecisionSemantics(project)
            }
        }
    )

    private fun enableFumlDecisionSemantics(project: Project) {
        try {
            val mgr = SimulationMDOptionManager.getInstance()
            // Returning early when the option is already true skips both the write and the status
            // log, so reopening a configured project prints nothing.
            if (mgr.getBooleanProjectOptionValue(project, OPTION_ID)) return
            mgr.setProjectOptionValue(project, OPTION_ID, true)
            OMFLogger.statusToSystemConsole(
                "[Simulation Options] Use fUML Decision semantics = true (${project.name})."
            )
        } catch (e: Exception) {
            // Any Exception from the option manager becomes a console warning, so a failure here
            // does not escape the hook into project opening.
            OMFLogger.warnToSystemConsole(
                "[Simulation Options] Impossible d'activer fUML Decision semantics : ${e.message}"
            )
        }
    }

    companion object {
        /**
         * The read and the write both use this key, so the check and the update always target the
         * same option.
         */
        const val OPTION_ID = "USE_FUML_DECISION_SEMANTICS"
    }
}
