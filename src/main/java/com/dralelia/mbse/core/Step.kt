package com.dralelia.mbse.core

/** One step of an interaction: a [Message], a [Resume] or a [SelfAction]. */
sealed interface Step
