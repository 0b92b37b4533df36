package com.dralelia.mbseShepherd.features.logicalorganizer

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionConfig

/**
 * User-editable names for the layer-root packages (and the Functions package name, reused from
 * LogicalTransition so both agree).
 */
object LogicalOrganizerConfig {

    /** Top folder that receives the layer's *logical components*. */
    var componentsPackageName = "Logical Components"

    /** Top folder that receives the layer's *interfaces*. */
    var interfacesPackageName = "Logical Interfaces"

    /** Top folder that receives the layer's *signals*. */
    var signalsPackageName = "Logical Signals"

    /** Functions package name — shared with LogicalTransition. */
    val functionsPackageName: String get() = LogicalTransitionConfig.logicalFunctionsPackageName
}
