package com.dralelia.mbseShepherd.features.signalflow.scenario

/**
 * The system under test: the containment [path] of the component, its display [label] and an
 * optional [type].
 */
class SystemDefinition(val path: String, val label: String, val type: String?)
