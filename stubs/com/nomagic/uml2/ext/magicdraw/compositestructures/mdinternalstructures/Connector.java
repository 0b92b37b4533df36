/* Host stand-in: the UML metamodel interface Connector (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures;

import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import java.util.Collection;

public interface Connector extends NamedElement {
    Collection<ConnectorEnd> getEnd();
    Collection<InformationFlow> get_informationFlowOfRealizingConnector();
}
