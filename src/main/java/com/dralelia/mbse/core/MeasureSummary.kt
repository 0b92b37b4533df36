package com.dralelia.mbse.core

/** One measure result as `mop=value (target target)`. */
internal val MeasureResult.summary get() = "$mop=$value (target $target)"
