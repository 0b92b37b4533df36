package com.dralelia.mbse.core

/**
 * Un intervenant (Participant) : son nom et sa catégorie.
 */
data class Participant(val name: String, val kind: ParticipantKind)
