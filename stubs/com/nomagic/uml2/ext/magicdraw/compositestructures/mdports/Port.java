/* Host stand-in: the UML metamodel interface Port (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.compositestructures.mdports;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;

public interface Port extends Property {
    boolean isConjugated();
    void setConjugated(boolean conjugated);
}
