package com.dralelia.mbseShepherd.features.stmoverview

import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

/**
 * Un part + son PresentationElement.
 */
data class PartTarget(val part: Property, val partPe: PresentationElement)
