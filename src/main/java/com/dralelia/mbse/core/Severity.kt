package com.dralelia.mbse.core

/** Severity level of a finding. */
enum class Severity { ERROR, WARNING, INFO }
