package com.dralelia.mbseShepherd.features.signalports

/** Where in the behavior model a signal occurrence was found. */
enum class SignalOrigin { SEND, ACCEPT, TRANSITION }
