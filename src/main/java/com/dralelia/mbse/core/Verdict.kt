/*
 * Defines four outcome values, kept separate from the ValidationVerdict enum.
 */
package com.dralelia.mbse.core

/**
 * Unlike ValidationVerdict, this enum has STALLED and TIMEOUT instead of INCOMPLETE.
 */
enum class Verdict { PASS, FAIL, STALLED, TIMEOUT }
