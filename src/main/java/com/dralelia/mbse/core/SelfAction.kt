package com.dralelia.mbse.core

/** A step that calls [function] on [on] of the instance itself. */
data class SelfAction(val on: String, val function: String) : Step
