/*
 * Immutable description of a composite context: its parts, connectors pairing two endpoint names,
 * and an auto-connect flag.
 */
package com.dralelia.mbse.core

data class ContextSpec(
    val name: String,
    val parts: List<PartSpec> = emptyList(),
    val connectors: List<Pair<String, String>> = emptyList(),
    val autoConnect: Boolean = false,
    /** Surface externe du composite : ports non câblés en interne. */
    val boundary: List<String> = emptyList()
)
