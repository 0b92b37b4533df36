/* Host stand-in: the UML metamodel interface Element (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import java.util.Collection;

public interface Element extends BaseElement {
    Element getOwner();
    void setOwner(Element owner);
    Collection<Element> getOwnedElement();
    Collection<Comment> getOwnedComment();
    String getHumanType();
    Collection<Stereotype> getAppliedStereotype();
    boolean isEditable();
    Collection<DirectedRelationship> get_directedRelationshipOfSource();
    Collection<DirectedRelationship> get_directedRelationshipOfTarget();
    Collection<DirectedRelationship> getDirectedRelationshipOfSource();
    Collection<DirectedRelationship> getDirectedRelationshipOfTarget();
}
