/*
 * Handles a Step button press by calling ScenarioPlayer.step(); the component passed in is not
 * used.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import javax.swing.JComponent

// Action du bouton « Step » : avance d'une étape via le `ScenarioPlayer`.
internal object StepButtonClickListener : (JComponent) -> Unit {
    override operator fun invoke(it: JComponent) {
        ScenarioPlayer.step()
    }
}
