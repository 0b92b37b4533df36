package com.dralelia.mbse.core

/** Sends [signal] on [port]. */
data class SendOn(val signal: String, val port: String) : Action
