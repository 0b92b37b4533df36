package com.dralelia.mbse.core

/** A single message sent from one party to another. */
data class Message(val from: String, val to: String, val signal: String) : Step
