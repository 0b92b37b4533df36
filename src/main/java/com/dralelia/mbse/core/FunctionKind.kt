/*
 * Classifies a function as a service, technical or coordination function.
 */
package com.dralelia.mbse.core

/** The nature of a function. */
enum class FunctionKind {
    SERVICE,
    TECHNICAL,
    COORDINATION,
}
