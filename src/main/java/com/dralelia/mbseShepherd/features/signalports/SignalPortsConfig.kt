/*
 * Holds global mutable settings, shared by every caller, that narrow which parts and functions
 * signal port generation considers. matches resolves a stereotype by name and accepts derived
 * stereotypes. isEligiblePart first needs a resolvable block, and then applies either the
 * configured part stereotype or the default SysML part tests.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

/**
 * Optional narrowing for signal port generation.
 *
 * Set [partStereotypeName] or [functionStereotypeName] to restrict the parts and functions considered.
 */
object SignalPortsConfig {
  /** Parts must carry this stereotype to be used as STM owners. Blank disables the filter. */
  var partStereotypeName: String? = null

  /** Functions must carry this stereotype to be scanned for signals. Blank disables the filter. */
  var functionStereotypeName: String? = null

  /** Default name for signal ports. */
  var defaultPortName: String = "SignalPort"

  /** Suffix appended to the port name to form the interface block name, e.g. `flight_plan` → `flight_planInterface`. */
  var interfaceBlockSuffix: String = "Interface"

  /**
   * A null or blank name disables the filter and accepts everything. A name that resolves to no
   * stereotype rejects every element.
   */
  fun matches(element: Element, stereotypeName: String?): Boolean {
    if (stereotypeName.isNullOrBlank()) {
      return true
    }
    val stereotype = LogicalTransitionService.findStereotypeByName(stereotypeName)
      ?: return false
    return StereotypesHelper.hasStereotypeOrDerived(element, stereotype)
  }

  fun isEligiblePart(element: Element): Boolean {
    if (element !is Property) {
      return false
    }
    // Parts whose block StmSignalScanner cannot resolve are never eligible, even when their
    // stereotype matches.
    if (StmSignalScanner.blockOf(element) == null) {
      return false
    }
    // When a part stereotype is configured, it replaces the default part tests rather than adding
    // to them.
    if (!partStereotypeName.isNullOrBlank()) {
      return matches(element, partStereotypeName)
    }
    // Without a configured stereotype, a property qualifies either as a SysML PartProperty or by
    // composite aggregation.
    return Profile._getSysmlAdditionalStereotypes().partProperty().`is`(element) ||
      element.aggregation?.toString().equals("composite", ignoreCase = true)
  }

  fun matchesFunction(element: Element): Boolean =
    matches(element, functionStereotypeName)
}
