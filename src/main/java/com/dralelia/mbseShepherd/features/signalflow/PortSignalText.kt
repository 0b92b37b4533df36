/*
 * Renders a port signal as its signal name and the analyzer's label for its effective value.
 */
package com.dralelia.mbseShepherd.features.signalflow

internal object PortSignalText : (PortSignal) -> CharSequence {
    override fun invoke(portSignal: PortSignal): CharSequence =
        "${portSignal.signal.name} ${SignalFlowAnalyzer.label(portSignal.effective)}"
}
