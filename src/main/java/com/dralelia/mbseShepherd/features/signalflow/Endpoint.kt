/*
 * Holds one connector end as an optional part and optional port, and renders it as a label.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port

data class Endpoint(val part: Property?, val port: Port?) {
  /**
   * True only when there is a port and no part, e.g. a port named p gives the label
   * "[boundary].p".
   */
  val isBoundary: Boolean
    get() = part == null && port != null

  /**
   * If both are null the label is "?".
   */
  fun label(): String =
      when {
        part != null && port != null -> "${part.label()}.${port.name}"
        part != null -> "${part.label()} (no port)"
        port != null -> "[boundary].${port.name}"
        else -> "?"
      }
}
