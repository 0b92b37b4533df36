package com.dralelia.mbse.core

/** A mission-level signal and its kind. */
data class MissionSignal(val signal: String, val kind: SignalKind)
