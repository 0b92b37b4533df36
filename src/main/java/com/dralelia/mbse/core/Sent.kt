package com.dralelia.mbse.core

/** The event of [signal] having been sent. */
data class Sent(val signal: String) : Event
