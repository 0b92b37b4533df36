/* Host stand-in: the UML metamodel interface StateInvariant (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import java.util.Collection;

public interface StateInvariant extends InteractionFragment {
    Collection<Lifeline> getCovered();
    Constraint getInvariant();
    void setInvariant(Constraint invariant);
}
