package com.dralelia.mbseShepherd.features.signalflow.scenario

/**
 * Les signes tracés à la main des boutons de la barre d'actions.
 */
enum class Glyph { PLAY, PAUSE, STEP, STOP, EXPORT, PLUS, PLAY_ALL }
