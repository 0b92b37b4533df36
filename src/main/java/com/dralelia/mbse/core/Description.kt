package com.dralelia.mbse.core

/** A system described at several abstraction levels; the logical one is optional. */
data class Description(val models: ModelSet, val logical: LogicalDescription? = null)
