/*
 * Function object adding two integers, usable wherever an Int reducer is expected.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

/** Somme de deux entiers, comme `Int::plus`. */
private object StackSumSecond : (Int, Int) -> Int {
    override fun invoke(size: Int, count: Int): Int = size + count
}
