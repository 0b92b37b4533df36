package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * One signal-flow finding. [code] is machine-readable, [message]
 * is human; [elements] are the model elements to select/show in the browser.
 */
data class SignalFlowIssue(
    val severity: Severity,
    val code: String,
    val message: String,
    val elements: List<Element>,
    val part: Property? = null,
    val signal: Signal? = null,
    /** What to fix. */
    val hint: String? = null,
)
