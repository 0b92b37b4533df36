package com.dralelia.mbseShepherd.features.signalflow.scenario

/** Kinds of checks evaluated during a scenario. */
enum class CheckKind { EXPECT, ABSENT, REACHED, NEVER }
