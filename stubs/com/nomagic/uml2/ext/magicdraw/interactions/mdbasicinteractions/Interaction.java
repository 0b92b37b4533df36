/* Host stand-in: the UML metamodel interface Interaction (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions;

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior;
import java.util.Collection;

public interface Interaction extends Behavior, InteractionFragment {
    Collection<Lifeline> getLifeline();
    Collection<Message> getMessage();
    Collection<InteractionFragment> getFragment();
}
