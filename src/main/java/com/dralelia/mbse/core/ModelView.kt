/*
 * Gives the functional model and existing elements for a named soi.
 */
package com.dralelia.mbse.core

interface ModelView {
    fun functional(soi: String): FunctionalModel
    fun existing(soi: String? = null): Existing
}
