/*
 * Orders vertices by rank, where 0 is an initial pseudostate and 1 is anything else.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/** Initial pseudostates sort before every other vertex. */
private object InitialVertexFirst : Comparator<Vertex> {
  override fun compare(a: Vertex, b: Vertex): Int {
    val ai = if (a is Pseudostate && a.kind.toString().equals("initial", true)) 0 else 1
    val bi = if (b is Pseudostate && b.kind.toString().equals("initial", true)) 0 else 1
    // Any two initials, and any two non-initials, compare as 0, so order within each group is left
    // to the sort.
    return compareValues(ai, bi)
  }
}
