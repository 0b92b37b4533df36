/*
 * Lists the four layers, pairing each display name with the name of its matching layer stereotype.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

/**
 * The four architectural layers.
 *
 * Each layer has a human-readable [displayName] and the name of the
 * matching "… Layer" stereotype in [layerStereotypeName].
 */
enum class LayerKind(
    val displayName: String,
    val layerStereotypeName: String,
) {
    /**
     * Declaration order runs from operational down to physical.
     */
    OPERATIONAL("Operational", "Operational Layer"),
    FUNCTIONAL("Functional", "Functional Layer"),
    LOGICAL("Logical", "Logical Layer"),
    PHYSICAL("Physical", "Physical Layer"),
}
