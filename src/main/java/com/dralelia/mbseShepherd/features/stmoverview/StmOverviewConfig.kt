package com.dralelia.mbseShepherd.features.stmoverview

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property

/**
 * Constantes d'affichage de la feature « STM Overview » (marge, hauteur de l'en-tête).
 */
object StmOverviewConfig {
    /** Marge d'affichage. */
    const val MARGIN = 8

    /** Hauteur de l'en-tête. */
    const val HEADER_HEIGHT = 32

    /** un part = une Property typée par une classe. */
    fun isEligiblePart(element: Element): Boolean =
        element is Property && element.type is Class
}
