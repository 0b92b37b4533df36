/*
 * Classifies a signal as either external or internal.
 */
package com.dralelia.mbse.core

enum class SignalKind { EXTERNAL, INTERNAL }
