/*
 * Enumerates the categories under which a requirement can be classified.
 */
package com.dralelia.mbse.core

enum class ReqKind { CAPABILITY, EXCHANGE, PERFORMANCE, SAFETY, CONSTRAINT, ENVIRONMENT }
