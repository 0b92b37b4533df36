/*
 * Holds one block's scan result: its state machines, scanned functions and signal uses. The
 * derived lists split those uses by SignalScope.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine

data class SignalScan(
  val block: Class,
  val stateMachines: List<StateMachine>,
  val functions: List<Activity>,
  val uses: List<SignalUse>,
) {
  /**
   * Each access filters the uses again, since results are not cached.
   */
  val externalUses get() = uses.filter { it.scope == SignalScope.EXTERNAL }
  val internalUses get() = uses.filter { it.scope == SignalScope.INTERNAL }
}
