/*
 * Three severity levels, declared from most severe (ERROR) to least (INFO).
 */
package com.dralelia.mbseShepherd.features.signalflow

enum class Severity(val actionable: Boolean) {
    ERROR(true),
    WARNING(true),
    INFO(false)
}
