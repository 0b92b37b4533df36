/*
 * The four delivery outcomes a SignalDecision can record for one generated signal.
 */
package com.dralelia.mbse.core

enum class SignalResult { SELF, INPUT, OUTPUT, OUTPUT_EXT }
