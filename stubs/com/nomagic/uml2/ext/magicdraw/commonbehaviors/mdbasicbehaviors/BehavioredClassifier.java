/* Host stand-in: the UML metamodel interface BehavioredClassifier (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import java.util.Collection;

public interface BehavioredClassifier extends Classifier {
    Behavior getClassifierBehavior();
    void setClassifierBehavior(Behavior behavior);
    Collection<Behavior> getOwnedBehavior();
}
