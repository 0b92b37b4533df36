/*
 * Holds one stereotype family: its label, its stereotype name per layer, and its element-matching
 * predicate.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

class StereotypeFamily(
    val label: String,
    val stereotypeByLayer: Map<LayerKind, String>,
    val matches: (Element) -> Boolean,
)
