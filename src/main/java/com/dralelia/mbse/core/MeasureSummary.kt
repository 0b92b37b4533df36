package com.dralelia.mbse.core

/** One measure result as `mop=value (target target)`. */
private val MeasureResult.summary get() = "$mop=$value (target $target)"
