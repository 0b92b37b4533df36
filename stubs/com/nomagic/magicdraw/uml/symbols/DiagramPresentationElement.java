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

    /** Opens the diagram: it becomes the active one. */
    public void open() {
        Project.getProject(getDiagram()).setActiveDiagram(this);
    }
}
