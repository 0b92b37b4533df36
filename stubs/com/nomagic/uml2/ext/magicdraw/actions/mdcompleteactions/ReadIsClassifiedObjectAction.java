/* Host stand-in: the UML metamodel interface ReadIsClassifiedObjectAction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions;

import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.InputPin;
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.OutputPin;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;

public interface ReadIsClassifiedObjectAction extends Action {
    Classifier getClassifier();
    void setClassifier(Classifier classifier);
    InputPin getObject();
    void setObject(InputPin object);
    OutputPin getResult();
    void setResult(OutputPin result);
}
