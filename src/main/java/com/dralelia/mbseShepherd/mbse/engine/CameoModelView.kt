/*
 * Adapts a MagicDraw project to the engine's ModelView. functional finds the SOI's block, picks a
 * package from its owners and hands both to Reader.functional. existing reuses that lookup,
 * swallows any failure, and adds the project's signal names.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.Existing
import com.dralelia.mbse.core.FunctionalModel
import com.dralelia.mbse.core.ModelView
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package

/**
 * The [ModelView] backed by a MagicDraw project: reads the engine's model from the Cameo element tree.
 */
class CameoModelView(val project: Project) : ModelView {

    /** Draw the functional model (functions + mission) of the named SOI from the model. */
    override fun functional(soi: String): FunctionalModel {
        // Only a Class with a state machine matches, so a same-named block without one is skipped.
        // If several match, the first in Reader.all order wins.
        val structure = Reader.all(project).filterIsInstance<Class>()
            .firstOrNull { it.name == soi && Reader.stateMachine(it) != null }
            ?: throw IllegalArgumentException("no block named '$soi' with a state machine")

        // Prefer the package two levels up; otherwise fall back to the block's direct owner.
        val pkg = structure.owner?.owner?.let { it as? Package } ?: structure.owner
        return Reader.functional(structure, pkg)
    }

    /**
     * Existing facts read from the model: signal names, plus the function and state names of the
     * SOI's functional model when it can be resolved.
     */
    override fun existing(soi: String?): Existing {
        // A null SOI or any exception from functional gives null here. Both architecture sets are
        // then empty, but the signals are still read.
        val fm = soi?.let { runCatching { functional(it) }.getOrNull() }
        return Existing(
            signals = Reader.signalNames(project),
            functions = fm?.functions?.map { it.name }?.toSet().orEmpty(),
            states = fm?.mission?.allStates()?.map { it.name }?.toSet().orEmpty()
        )
    }
}
