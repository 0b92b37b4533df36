package com.dralelia.mbse.core

/**
 * Interface for a single architecture script.
 */
interface ArchitectureScript {
    /** The script ID. */
    val id: String

    /** The layer of the produced description. */
    val layer: Layer

    /** Human-readable documentation. */
    val doc: String

    /** Relative target path for persisting the file. */
    val into: String

    /** Executes the entry point against [view] and returns a [Description]. */
    fun describe(view: ModelView): Description

    /**
     * Profile string interpreted by the persistence layer.
     *
     * Defaults to `"layer:"` followed by the code of [layer].
     */
    val applyProfile: String
        get() = "layer:" + layer.code

    /**
     * List of IDs of input artefacts required to execute the script; empty by default.
     */
    val reads: List<String>
        get() = emptyList()
}
