/* Host stand-in: a symbol on a diagram; it shows one element and holds its child symbols. */
package com.nomagic.magicdraw.uml.symbols;

import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PresentationElement implements BaseElement {
    private static long nextId = 1;
    /**
     * IDs come from one counter shared by every symbol in the run ("#1", "#2", ...), not from the
     * host's persistent IDs.
     */
    private final String id = "#" + nextId++;
    private final Element element;
    private PresentationElement parent;
    private final List<PresentationElement> children = new ArrayList<>();
    private Rectangle bounds = new Rectangle();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public PresentationElement(Element element) {
        this.element = element;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getHumanName() {
        return getClass().getSimpleName() + (element == null ? "" : " of " + element.getHumanName());
    }

    public Element getElement() {
        return element;
    }

    public PresentationElement getParent() {
        return parent;
    }

    public void setParent(PresentationElement parent) {
        this.parent = parent;
    }

    public List<PresentationElement> getPresentationElements() {
        return new ArrayList<>(children);
    }

    public List<PresentationElement> getManipulatedPresentationElements() {
        return getPresentationElements();
    }

    /** The first symbol of [element] of that class in this subtree, depth first, or null. */
    public <T extends PresentationElement> T findPresentationElement(Element element, Class<T> type) {
        for (PresentationElement child : children) {
            if (child.element == element && type.isInstance(child)) return type.cast(child);
            T found = child.findPresentationElement(element, type);
            if (found != null) return found;
        }
        return null;
    }

    /** The list the host adds child symbols to. */
    public List<PresentationElement> children() {
        return children;
    }

    /** The symbol's settings (FILL_COLOR, ...) by id. */
    public Map<String, Object> properties() {
        return properties;
    }

    public Rectangle getBounds() {
        return new Rectangle(bounds);
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = new Rectangle(bounds);
    }

    public DiagramPresentationElement getDiagramPresentationElement() {
        PresentationElement top = this;
        while (top.parent != null) top = top.parent;
        return top instanceof DiagramPresentationElement diagram ? diagram : null;
    }

    @Override
    public String toString() {
        return id + " " + getHumanName() + (properties.isEmpty() ? "" : " " + properties);
    }
}
