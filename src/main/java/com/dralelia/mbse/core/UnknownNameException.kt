/*
 * Builds the not-found message from the kind and name, adding any close known names.
 */
package com.dralelia.mbse.core

/** Raised when a name does not resolve in the model; lists the closest known names. */
class UnknownNameException(kind: String, name: String, known: Collection<String>) :
    IllegalArgumentException(
        "not found: $kind '$name'" +
            closest(name, known).let {
                /**
                 * With no suggestions the message ends at the quoted name, without an empty
                 * parenthesis.
                 */
                if (it.isEmpty()) "" else " (closest: ${it.joinToString { n -> "'$n'" }})"
            },
    )
