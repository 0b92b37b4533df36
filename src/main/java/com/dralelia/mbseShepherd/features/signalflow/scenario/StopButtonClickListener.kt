/*
 * Handles a Stop button press by calling ScenarioPlayer.stop(); the component passed in is not
 * used.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import javax.swing.JComponent

// Action du bouton « Stop » : arrête la lecture via le `ScenarioPlayer`.
internal object StopButtonClickListener : (JComponent) -> Unit {
    override operator fun invoke(it: JComponent) {
        ScenarioPlayer.stop()
    }
}
