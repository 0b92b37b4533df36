package com.dralelia.mbse.core

/** The inputs a rule needs from the [ModelSet]. */
enum class Input { REQ, LC, FN, LG, RUNS, PLUGIN, COVERAGE }
