/*
 * Turns a trigger into text by delegating entirely to ArchitectureDigest.trigger.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger

private object NodeTriggerText : (Trigger) -> CharSequence {
  override fun invoke(it: Trigger): CharSequence = ArchitectureDigest.trigger(it)
}
