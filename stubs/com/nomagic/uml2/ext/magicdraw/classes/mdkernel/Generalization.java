/* Host stand-in: the UML metamodel interface Generalization (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public interface Generalization extends DirectedRelationship {
    Classifier getGeneral();
    void setGeneral(Classifier general);
    Classifier getSpecific();
    void setSpecific(Classifier specific);
}
