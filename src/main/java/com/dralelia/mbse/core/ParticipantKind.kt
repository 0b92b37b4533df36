package com.dralelia.mbse.core

/**
 * Catégorie d'un participant : système d'intérêt (SoI), acteur ou externe.
 */
enum class ParticipantKind {
    /** Système d'intérêt. */
    SOI,

    /** Acteur. */
    ACTOR,

    /** Système externe. */
    EXTERNAL,
}
