/*
 * Event that stands for the arrival of a named signal.
 */
package com.dralelia.mbse.core

data class Received(val signal: String) : Event
