package com.dralelia.mbse.core

// ---- Model DTO ----
data class PortSpec(val name: String, val inputs: List<String> = emptyList(), val outputs: List<String> = emptyList())
