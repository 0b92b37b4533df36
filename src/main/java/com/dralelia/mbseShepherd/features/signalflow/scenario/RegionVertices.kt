/*
 * Function object turning a state-machine region into a lazy sequence over its direct subvertices,
 * suited to flattening across several regions.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/** Déplie les sommets d'une région. */
private object RegionVertices : (Region) -> Sequence<Vertex> {
    override fun invoke(region: Region): Sequence<Vertex> = region.subvertex.asSequence()
}
