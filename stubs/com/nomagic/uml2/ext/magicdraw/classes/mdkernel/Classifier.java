/* Host stand-in: the UML metamodel interface Classifier (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import java.util.Collection;

public interface Classifier extends Namespace, Type {
    Collection<Property> getAttribute();
    Collection<Classifier> getGeneral();
    Collection<Generalization> get_generalizationOfGeneral();
    Collection<InformationFlow> get_informationFlowOfConveyed();
}
