/* Host stand-in: the UML metamodel interface Class (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.BehavioredClassifier;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;
import java.util.Collection;

public interface Class extends Classifier, BehavioredClassifier {
    Collection<Property> getOwnedAttribute();
    Collection<Connector> getOwnedConnector();
    Collection<Port> getOwnedPort();
}
