/*
 * Pairs a signal with its direction, occurrences and scope, which SignalScan splits on.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

data class SignalUse(
  val signal: Signal,
  val direction: SignalDirection,
  val occurrences: List<SignalOccurrence>,
  val scope: SignalScope,
)
