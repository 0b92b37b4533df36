/* Host stand-in: the UML metamodel interface ConnectorEnd (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;

public interface ConnectorEnd extends Element {
    ConnectableElement getRole();
    void setRole(ConnectableElement role);
    Property getPartWithPort();
    void setPartWithPort(Property partWithPort);
    Connector get_connectorOfEnd();
    void set_connectorOfEnd(Connector connector);
}
