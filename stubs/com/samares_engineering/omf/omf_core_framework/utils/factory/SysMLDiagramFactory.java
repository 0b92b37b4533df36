/* OMF replacement: creates a SysML diagram of a given type under an owner, and opens diagrams. */
package com.samares_engineering.omf.omf_core_framework.utils.factory;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public final class SysMLDiagramFactory {
    private SysMLDiagramFactory() {
    }

    public static Diagram create(String diagramType, Element owner, String name) {
        Diagram diagram = ModelElementsManager.getInstance().createDiagram(diagramType, owner);
        diagram.setName(name);
        return diagram;
    }

    public static void open(Diagram diagram) {
        Project.getProject(diagram).getDiagram(diagram).open();
    }
}
