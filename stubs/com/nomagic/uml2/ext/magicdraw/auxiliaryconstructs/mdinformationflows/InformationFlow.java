/* Host stand-in: the UML metamodel interface InformationFlow (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.DirectedRelationship;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.PackageableElement;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import java.util.Collection;

public interface InformationFlow extends DirectedRelationship, PackageableElement {
    Collection<Classifier> getConveyed();
    Collection<NamedElement> getInformationSource();
    Collection<NamedElement> getInformationTarget();
    Collection<Connector> getRealizingConnector();
}
