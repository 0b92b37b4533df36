/*
 * Maps a class to its simple name, for use as a function value.
 */
package com.dralelia.mbseShepherd.features.signalflow

private object ClassSimpleNames : (Class<*>) -> CharSequence {
    override fun invoke(it: Class<*>) = it.simpleName
}
