/*
 * Three severity levels, declared from most severe (ERROR) to least (INFO).
 */
package com.dralelia.mbseShepherd.features.signalflow

enum class Severity {
    ERROR,
    WARNING,
    INFO
}
