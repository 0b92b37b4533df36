package com.dralelia.mbse.core

/**
 * Une mesure : [Before], [Count], [Duration], [Never] ou [Reached].
 */
sealed interface Measure
