/*
 * Chooses the replay engine from the project currently open in the application. If no project is
 * open, or the open project is not SysML 2, the CST engine is returned. Otherwise the SysML 2
 * engine is returned.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.core.Application
import com.samares_engineering.omf.omf_core_framework.feature.mcp.Sysml2Runtime

/**
 * Selects the execution engine for the replay: a SysML 2 project uses
 * [Sysml2ScenarioEngine]; every other project keeps [CstScenarioEngine].
 */
object ScenarioEngines {
    fun forActiveProject(): ScenarioEngine {
        val project = Application.getInstance().project
        return if (project != null && Sysml2Runtime.isSysml2Project(project)) {
            Sysml2ScenarioEngine
        } else {
            CstScenarioEngine
        }
    }
}
