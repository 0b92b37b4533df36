package com.dralelia.mbse.core

/** Sends [signal] to oneself. */
data class SendSelf(val signal: String) : Action
