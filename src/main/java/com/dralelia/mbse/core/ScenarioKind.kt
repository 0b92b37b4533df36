package com.dralelia.mbse.core

/** The three kinds of scenario. */
enum class ScenarioKind { SD, ALT, RD }
