package com.dralelia.mbse.core

/** An occurrence in time, the anchor for a [Duration]. */
sealed interface Event
