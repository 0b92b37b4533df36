/*
 * Exposes Endpoint.label() as a function value for text formatting.
 */
package com.dralelia.mbseShepherd.features.signalflow

internal object EndpointLabelText : (Endpoint) -> CharSequence {
    override fun invoke(endpoint: Endpoint): CharSequence = endpoint.label()
}
