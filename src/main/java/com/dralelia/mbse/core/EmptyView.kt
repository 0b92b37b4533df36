/*
 * A ModelView with no content: functional always throws, and existing returns an empty Existing
 * for any soi, even null.
 */
package com.dralelia.mbse.core

/** A view without any description: nothing exists, every function fails. */
object EmptyView : ModelView {
    override fun functional(soi: String): FunctionalModel =
        throw IllegalArgumentException("no model: '$soi' cannot be read")

    override fun existing(soi: String?): Existing = Existing()
}
