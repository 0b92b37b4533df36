package com.dralelia.mbse.core

/** A mission objective. `text` is the objective statement. */
data class Objective(val id: String, val text: String)
