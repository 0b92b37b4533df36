package com.dralelia.mbse.core

/** Veredicto del validador "dentro del modelo" (reglas + requirements + measures). */
enum class ValidationVerdict { PASS, FAIL, INCOMPLETE }
