/*
 * Host stand-in: adds and removes model elements. Removing an element takes its owned elements, the
 * symbols that show any of them, the connectors attached to them and the references other elements
 * hold to them; all of it is journaled in the open session.
 */
package com.nomagic.magicdraw.openapi.uml;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import com.nomagic.uml2.impl.ModelObject;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class ModelElementsManager {
    private static final ModelElementsManager INSTANCE = new ModelElementsManager();

    public static ModelElementsManager getInstance() {
        return INSTANCE;
    }

    public Diagram createDiagram(String type, Element owner) {
        Project project = Project.getProject(owner);
        Diagram diagram = ModelObject.create(project, Diagram.class);
        diagram.setOwner(owner);
        project.addDiagram(new DiagramPresentationElement(diagram, type));
        return diagram;
    }

    public void removeElement(Element element) {
        // A read-only element gives an unchecked IllegalStateException in this stub, where
        // MagicDraw throws its checked ReadOnlyElementException.
        if (!element.isEditable()) throw new IllegalStateException(element.getHumanName() + " is read-only");
        Project project = Project.getProject(element);
        Set<Element> removed = Collections.newSetFromMap(new IdentityHashMap<>());
        removed.addAll(project.allElementsUnder(element));
        element.setOwner(null);
        for (Element other : project.allElements()) {
            if (other instanceof Connector connector && !connector.getEnd().isEmpty() && connector.getEnd().stream()
                    .anyMatch(end -> removed.contains(end.getRole()) || removed.contains(end.getPartWithPort()))) {
                removeElement(connector);
            }
        }
        for (Element other : project.allElements()) ModelObject.of(other).forget(removed);
        for (DiagramPresentationElement diagram : project.getDiagrams()) unshow(diagram, removed);
    }

    private static void unshow(PresentationElement symbol, Set<Element> removed) {
        for (PresentationElement child : symbol.getPresentationElements()) {
            if (removed.contains(child.getElement())) {
                PresentationElementsManager.getInstance().deletePresentationElement(child);
            } else {
                unshow(child, removed);
            }
        }
    }
}
