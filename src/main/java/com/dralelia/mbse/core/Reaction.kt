/*
 * Pairs a trigger name with the ordered actions it runs.
 */
package com.dralelia.mbse.core

data class Reaction(val on: String, val steps: List<Action>)
