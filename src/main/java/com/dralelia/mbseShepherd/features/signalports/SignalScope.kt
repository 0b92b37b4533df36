/*
 * Marks each signal use as external or internal, for SignalScan filtering.
 */
package com.dralelia.mbseShepherd.features.signalports

enum class SignalScope {
  EXTERNAL,
  INTERNAL,
}
