package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex

/** Displayable label of a vertex: its name, or its human type when it has none. */
internal fun ContainerVertexLabel(v: Vertex): CharSequence =
    (v as? NamedElement)?.name ?: v.humanType
