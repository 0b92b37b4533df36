/*
 * Runs a static reflective method with the classifier and true as its arguments.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

import java.lang.reflect.Method

private class StartInvocation(private val execute: Method, private val classifier: Element) : () -> Any? {
    override fun invoke() = execute.invoke(null, classifier, true)
}
