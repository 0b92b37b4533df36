/*
 * Scripts are returned as one list, with no lookup by id.
 */
package com.dralelia.mbse.core

/**
 * Entry point for script discovery: supplies the available architecture scripts.
 */
interface ArchitectureProvider {
    fun scripts(): List<ArchitectureScript>
}
