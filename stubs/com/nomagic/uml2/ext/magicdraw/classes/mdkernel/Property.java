/* Host stand-in: the UML metamodel interface Property (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectableElement;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd;
import java.util.Collection;

public interface Property extends ConnectableElement {
    AggregationKindEnum getAggregation();
    void setAggregation(AggregationKindEnum aggregation);
    Association getAssociation();
    Collection<ConnectorEnd> get_connectorEndOfPartWithPort();
}
