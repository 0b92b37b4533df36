/*
 * Holds a logical model together with its waivers and cuts.
 */
package com.dralelia.mbse.core

/**
 * Produit d'une décomposition logique : le modèle, ses dérogations et ses coupes.
 *
 * @param model la décomposition, sous forme de vue
 * @param waivers les dérogations qu'elle introduit
 * @param cuts les coupes qui l'accompagnent
 */
data class LogicalDescription(
    val model: LogicalModel,
    val waivers: List<Waiver>,
    val cuts: List<CutView>,
) {
    /**
     * Only the model and the waivers go into the set merged with base; the cuts stay out.
     */
    fun toModelSet(base: ModelSet = ModelSet()): ModelSet = base.merge(ModelSet(logical = model, waivers = waivers))
}
