package com.dralelia.mbse.core

    /** Nombre d'occurrences d'un événement donné. */
    data class Count(val event: Event) : Measure
