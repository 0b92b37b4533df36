/*
 * Builds the logical structure of the Pasture Sentinel system of interest (SOI) on top of its
 * functional model, with one component, Mission Configuration. That component is allocated the
 * Undeployed function, takes three inputs on two ports, sends two verdicts to itself and delegates
 * them to p_Verdict, and delegates the start order to p_StartOrder while retargeting it to
 * Deployed.
 */
package com.dralelia.mbseShepherd.architectures.part3

import com.dralelia.mbse.core.ArchitectureScript
import com.dralelia.mbse.core.Description
import com.dralelia.mbse.core.Layer
import com.dralelia.mbse.core.ModelSet
import com.dralelia.mbse.core.ModelView
import com.dralelia.mbse.core.logical

/**
 * Mission Configuration — Part 3: the component takes the "Undeployed" function; its verdicts and the
 * start order leave through `_ext` signals.
 */
object MissionConfiguration : ArchitectureScript {

    override val id = "part3.lg.mission-configuration"
    override val layer = Layer.LG
    override val doc = "Part 3: Mission Configuration takes Undeployed; verdicts and start order leave through _ext signals."
    override val into = "3 - Logical Analysis::TP - Logical Architecture"
    override val applyProfile = "rules:LG-02,LG-04,LG-13,LG-14,LG-16,LG-23,LG-24,LG-01,LG-05,LG-06,LG-07"

    private const val SOI = "SOI - Pasture Sentinel"

    override fun describe(view: ModelView): Description {
        // The same functional model seeds both the logical builder and the ModelSet returned
        // below, so the description and its elements rest on one lookup.
        val functional = view.functional(SOI)

        val structure = logical("TP Logical SOI", functional) {
            val mc = component("Mission Configuration")

            allocate("Undeployed", mc)
            signals(mc) {
                input("Start SOI", "p_Init")
                input("FlightPlan", "p_BaseStation")
                input("Start Sheep Guard Mission", "p_BaseStation")

                // Verdicts are raised internally and delegated out through p_Verdict.
                selfSend("Ready for mission")
                delegate("Ready for mission", "p_Verdict")
                selfSend("FlightPlan Check Failed")
                delegate("FlightPlan Check Failed", "p_Verdict")

                // The start order leaves through p_StartOrder and is retargeted to "Deployed".
                delegate("Start Sheep Guard Mission", "p_StartOrder")
                retarget("Start Sheep Guard Mission", "Deployed")
            }
        }

        // The returned elements merge the built structure into a ModelSet that already holds the
        // functional model, and the structure is also returned on its own.
        return Description(
            models = structure.toModelSet(ModelSet(functional = functional)),
            logical = structure,
        )
    }
}
