/*
 * Host stand-in: creates and deletes symbols. A new shape is placed inside its parent, after its
 * siblings (a port sits on the parent's left border); a path joins two symbols under the diagram.
 * Changes are journaled in the open session.
 */
package com.nomagic.magicdraw.openapi.uml;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.magicdraw.uml.symbols.paths.PathElement;
import com.nomagic.magicdraw.uml.symbols.shapes.PortView;
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;

import java.awt.Rectangle;

public class PresentationElementsManager {
    private static final PresentationElementsManager INSTANCE = new PresentationElementsManager();

    public static PresentationElementsManager getInstance() {
        return INSTANCE;
    }

    public ShapeElement createShapeElement(Element element, PresentationElement parent) {
        ShapeElement shape = element instanceof Port ? new PortView(element) : new ShapeElement(element);
        Rectangle area = parent.getBounds();
        int index = parent.getPresentationElements().size();
        shape.setBounds(element instanceof Port
                ? new Rectangle(area.x - 8, area.y + 10 + 24 * index, 16, 16)
                : new Rectangle(area.x + 20 + 140 * index, area.y + 30, 120, 80));
        add(parent, shape);
        return shape;
    }

    public PathElement createPathElement(Element element, PresentationElement client, PresentationElement supplier) {
        PathElement path = new PathElement(element, client, supplier);
        add(client.getDiagramPresentationElement(), path);
        return path;
    }

    public void deletePresentationElement(PresentationElement symbol) {
        PresentationElement parent = symbol.getParent();
        int index = parent.children().indexOf(symbol);
        parent.children().remove(symbol);
        project(parent).journal(() -> parent.children().add(index, symbol));
    }

    private static void add(PresentationElement parent, PresentationElement child) {
        child.setParent(parent);
        parent.children().add(child);
        project(parent).journal(() -> parent.children().remove(child));
    }

    private static Project project(PresentationElement symbol) {
        return Project.getProject(symbol.getDiagramPresentationElement().getDiagram());
    }
}
