/*
 * Lists the states a requirement can hold, which the report prints lowercased.
 */
package com.dralelia.mbse.core

enum class ReqStatus { OPEN, ALLOCATED, DESIGNED, VERIFIED, MET, FAILED }
