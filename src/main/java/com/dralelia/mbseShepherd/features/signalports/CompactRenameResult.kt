/*
 * Carries the port and interface renames, unchanged count and warnings from one compaction pass,
 * and summary() condenses them into a single status line.
 */
package com.dralelia.mbseShepherd.features.signalports

/** Outcome of an interface compaction pass. */
data class CompactRenameResult(
    /** old port name -> new port name. */
    val renames: List<Pair<String, String>> = emptyList(),
    /** old interface name -> new interface name. */
    val interfaceRenames: List<Pair<String, String>> = emptyList(),
    val unchanged: Int = 0,
    val warnings: List<String> = emptyList(),
) {
    fun summary(): String {
        val parts = mutableListOf<String>()
        if (renames.isNotEmpty()) parts += "${renames.size} port(s) renamed"
        if (interfaceRenames.isNotEmpty()) parts += "${interfaceRenames.size} interface(s) renamed"
        if (unchanged > 0) parts += "$unchanged unchanged"
        if (warnings.isNotEmpty()) parts += "warnings: ${warnings.joinToString(" ; ")}"
        // Only non-empty parts are joined with commas; with no renames, zero unchanged and no
        // warnings the text falls back to "nothing to rename".
        return parts.joinToString(", ").ifBlank { "nothing to rename" }
    }
}
