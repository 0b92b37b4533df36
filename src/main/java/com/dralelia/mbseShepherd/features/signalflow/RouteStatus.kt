/*
 * Four outcome values a signal route check can report.
 */
package com.dralelia.mbseShepherd.features.signalflow

enum class RouteStatus {
    CONSUMED,

    NOT_CONSUMED,

    EXTERNAL_OUTPUT,

    PORT_MISMATCH,
}
