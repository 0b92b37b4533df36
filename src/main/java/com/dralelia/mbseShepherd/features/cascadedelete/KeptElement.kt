package com.dralelia.mbseShepherd.features.cascadedelete

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/**
 * An element that is not deleted, and the reason why it is kept.
 */
internal class KeptElement(val element: Element, val reason: String)
