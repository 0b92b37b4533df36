/*
 * Pairs a connector with the endpoint list built for its ends.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector

data class ConnectorInfo(val connector: Connector, val ends: List<Endpoint>)
