/*
 * Registers the architecture scripts with ArchitectureRegistry; registerAll currently adds only
 * MissionConfiguration.
 */
package com.dralelia.mbseShepherd.architectures

import com.dralelia.mbseShepherd.architectures.part3.MissionConfiguration
import com.dralelia.mbseShepherd.mbse.engine.ArchitectureRegistry

/**
 * Registers every architecture script with the registry.
 */
object Architectures {

    fun registerAll() {
        ArchitectureRegistry.register(MissionConfiguration)
    }
}
