/* Host stand-in: a path symbol between two symbols (client first, supplier second). */
package com.nomagic.magicdraw.uml.symbols.paths;

import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class PathElement extends PresentationElement {
    private final PresentationElement client;
    private final PresentationElement supplier;
    private Point supplierPoint;
    private Point clientPoint;
    private List<Point> breakPoints = new ArrayList<>();

    public PathElement(Element element, PresentationElement client, PresentationElement supplier) {
        super(element);
        this.client = client;
        this.supplier = supplier;
        setBounds(client.getBounds().union(supplier.getBounds()));
    }

    public PresentationElement getClient() {
        return client;
    }

    public PresentationElement getSupplier() {
        return supplier;
    }

    /** The supplier end: set by changePathPoints, else the centre of the supplier symbol. */
    public Point getSupplierPoint() {
        // Until setPoints is called, each end is the centre of its symbol's bounds (bounds
        // 0,0,100,40 give 50,20), not a point on the symbol's border as the host draws it.
        return supplierPoint != null ? new Point(supplierPoint) : centre(supplier);
    }

    public Point getClientPoint() {
        return clientPoint != null ? new Point(clientPoint) : centre(client);
    }

    public List<Point> getBreakPoints() {
        return new ArrayList<>(breakPoints);
    }

    /** Host side of PresentationElementsManager.changePathPoints. */
    public void setPoints(Point supplierPoint, Point clientPoint, List<Point> breakPoints) {
        this.supplierPoint = supplierPoint;
        this.clientPoint = clientPoint;
        this.breakPoints = new ArrayList<>(breakPoints);
    }

    private static Point centre(PresentationElement symbol) {
        Rectangle r = symbol.getBounds();
        return new Point((int) r.getCenterX(), (int) r.getCenterY());
    }
}
