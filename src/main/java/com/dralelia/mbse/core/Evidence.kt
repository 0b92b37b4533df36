package com.dralelia.mbse.core

/** An evidence: its [method] and, optionally, its [value]. */
data class Evidence(val method: String, val value: String? = null)
