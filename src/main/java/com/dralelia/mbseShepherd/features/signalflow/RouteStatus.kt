/*
 * Four outcome values a signal route check can report.
 */
package com.dralelia.mbseShepherd.features.signalflow

internal enum class RouteStatus {
    CONSUMED,

    NOT_CONSUMED,

    EXTERNAL_OUTPUT,

    PORT_MISMATCH,
}
