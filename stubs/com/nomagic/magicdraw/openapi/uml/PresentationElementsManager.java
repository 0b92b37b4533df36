/*
 * Host stand-in: creates and deletes symbols. A new shape is placed inside its parent, after its
 * siblings (a port sits on the parent's left border); a path joins two symbols under the diagram.
 * Changes are journaled in the open session.
 */
package com.nomagic.magicdraw.openapi.uml;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.magicdraw.uml.symbols.paths.PathElement;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramFrameView;
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramShape;
import com.nomagic.magicdraw.uml.symbols.shapes.PartView;
import com.nomagic.magicdraw.uml.symbols.shapes.PortView;
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.Message;
import com.nomagic.uml2.ext.magicdraw.interactions.mdbasicinteractions.MessageSortEnum;

import com.nomagic.magicdraw.properties.Property;
import com.nomagic.magicdraw.properties.PropertyManager;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.List;

public class PresentationElementsManager {
    private static final PresentationElementsManager INSTANCE = new PresentationElementsManager();

    public static PresentationElementsManager getInstance() {
        return INSTANCE;
    }

    public ShapeElement createShapeElement(Element element, PresentationElement parent) {
        ShapeElement shape = element instanceof Port ? new PortView(element)
                : element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property ? new PartView(element)
                : element == parent.getElement() && parent instanceof DiagramPresentationElement ? new DiagramFrameView(element)
                : element instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram ? new DiagramShape(element)
                : new ShapeElement(element);
        Rectangle area = parent.getBounds();
        int index = parent.getPresentationElements().size();
        shape.setBounds(element instanceof Port
                ? new Rectangle(area.x - 8, area.y + 10 + 24 * index, 16, 16)
                : shape instanceof DiagramShape ? new Rectangle(area.x + 8, area.y + 32, DiagramShape.DEFAULT_DIAGRAM_OVERVIEW_SIZE.width, DiagramShape.DEFAULT_DIAGRAM_OVERVIEW_SIZE.height)
                : new Rectangle(area.x + 20 + 140 * index, area.y + 30, 120, 80));
        add(parent, shape);
        return shape;
    }

    /** A shape placed with its top-left corner at [location] (sizes are the stand-in's defaults). */
    public ShapeElement createShapeElement(Element element, PresentationElement parent, boolean autoSize, Point location) {
        // The stub ignores autoSize and keeps the default size from the two-argument call, while
        // in MagicDraw autoSize sizes the new shape to fit its content.
        ShapeElement shape = createShapeElement(element, parent);
        Rectangle bounds = shape.getBounds();
        shape.setBounds(new Rectangle(location.x, location.y, bounds.width, bounds.height));
        return shape;
    }

    public PathElement createPathElement(Element element, PresentationElement client, PresentationElement supplier) {
        PathElement path = new PathElement(element, client, supplier);
        add(client.getDiagramPresentationElement(), path);
        return path;
    }

    /** Draws a message between two lifeline shapes, [gap] below the previous message (or the lifeline heads). */
    public PathElement createSequenceMessage(Message message, MessageSortEnum sort, PresentationElement from,
            PresentationElement to, boolean self, int index, Message previous, int gap) {
        int y = Math.max(from.getBounds().y, to.getBounds().y) + 40;
        for (PresentationElement symbol : from.getDiagramPresentationElement().getPresentationElements())
            if (previous != null && symbol.getElement() == previous) y = symbol.getBounds().y;
        PathElement path = createPathElement(message, from, to);
        int x1 = (int) from.getBounds().getCenterX(), x2 = (int) to.getBounds().getCenterX();
        path.setBounds(new Rectangle(Math.min(x1, x2), y + gap, self ? 30 : Math.abs(x2 - x1), self ? 20 : 0));
        return path;
    }

    public void reshapeShapeElement(ShapeElement shape, Rectangle bounds) {
        Rectangle old = shape.getBounds();
        shape.setBounds(bounds);
        project(shape).journal(() -> shape.setBounds(old));
    }

    /** Sets the supplier end, the client end and the bend points of a path. */
    public void changePathPoints(PathElement path, Point supplierPoint, Point clientPoint, List<Point> breakPoints) {
        Point oldSupplier = path.getSupplierPoint(), oldClient = path.getClientPoint();
        List<Point> oldBreaks = path.getBreakPoints();
        path.setPoints(supplierPoint, clientPoint, breakPoints);
        project(path).journal(() -> path.setPoints(oldSupplier, oldClient, oldBreaks));
    }

    /**
     * This stub leaves the path's labels where they are, while MagicDraw moves them back to their
     * default positions.
     */
    public void resetLabelPositions(PathElement path) {
    }

    /** Stores the settings (colours, ...) on the symbol by their ids. */
    public void setPresentationElementProperties(PresentationElement symbol, PropertyManager properties) {
        for (Property property : properties.getProperties()) {
            Object old = symbol.properties().put(property.getID(), property.getValue());
            project(symbol).journal(() -> symbol.properties().put(property.getID(), old));
        }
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
