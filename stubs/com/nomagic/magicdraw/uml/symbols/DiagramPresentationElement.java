/* Host stand-in: the symbol of a whole diagram, the root of its symbols. */
package com.nomagic.magicdraw.uml.symbols;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;

public class DiagramPresentationElement extends PresentationElement {
    private final DiagramType diagramType;

    public DiagramPresentationElement(Diagram diagram, String type) {
        super(diagram);
        diagramType = new DiagramType(type);
        setBounds(new java.awt.Rectangle(0, 0, 1200, 800));
    }

    public Diagram getDiagram() {
        return (Diagram) getElement();
    }

    public DiagramType getDiagramType() {
        return diagramType;
    }

    /** The stand-in keeps every diagram's symbols in memory: nothing to load. */
    public void ensureLoaded() {
    }

    public boolean isLoaded() {
        return true;
    }

    /** Every symbol of that class on the diagram, depth first. */
    public <T extends PresentationElement> java.util.List<T> findPresentationElements(Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        java.util.Deque<PresentationElement> todo = new java.util.ArrayDeque<>(getPresentationElements());
        while (!todo.isEmpty()) {
            PresentationElement symbol = todo.removeFirst();
            if (type.isInstance(symbol)) found.add(type.cast(symbol));
            java.util.List<PresentationElement> children = symbol.getPresentationElements();
            for (int i = children.size() - 1; i >= 0; i--) todo.addFirst(children.get(i));
        }
        return found;
    }

    /** The diagram symbol that holds [symbol]. */
    public static DiagramPresentationElement get(PresentationElement symbol) {
        return symbol.getDiagramPresentationElement();
    }

    /** Opens the diagram: it becomes the active one. */
    public void open() {
        Project.getProject(getDiagram()).setActiveDiagram(this);
    }
}
