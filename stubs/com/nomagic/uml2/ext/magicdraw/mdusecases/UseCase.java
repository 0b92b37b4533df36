/* Host stand-in: the UML metamodel interface UseCase (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.mdusecases;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.BehavioredClassifier;
import java.util.Collection;

public interface UseCase extends BehavioredClassifier {
    Collection<Classifier> getSubject();
}
