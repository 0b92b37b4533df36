/*
 * Defines four fixed method kinds: simulation, analysis, test and inspection.
 */
package com.dralelia.mbse.core

enum class Method { SIMULATION, ANALYSIS, TEST, INSPECTION }
