package com.dralelia.mbseShepherd.features.cascadedelete

/**
 * Result of a removal: number of top-level elements actually removed and the messages of the failures.
 */
internal class CascadeResult(val removed: Int, val failures: List<String>)
