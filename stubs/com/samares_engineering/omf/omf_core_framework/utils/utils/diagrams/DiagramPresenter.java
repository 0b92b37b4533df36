/*
 * OMF replacement: presents a diagram. display shows what the diagram's owner holds and is not shown
 * yet: on an internal block diagram, the block's ports and its parts with the ports of their types;
 * it answers what it added. layout applies the quick layout to every shape of the diagram.
 */
package com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DiagramPresenter {
    private DiagramPresenter() {
    }

    public static Map<String, Object> display(Diagram diagram) {
        DiagramPresentationElement diagramPe = Project.getProject(diagram).getDiagram(diagram);
        List<String> added = new ArrayList<>();
        if (diagram.getOwner() instanceof Class block) {
            for (Property property : block.getOwnedAttribute()) {
                if (property instanceof Port) {
                    show(property, diagramPe, added);
                } else if (property.getType() instanceof Class type) {
                    PresentationElement part = show(property, diagramPe, added);
                    for (Property port : type.getOwnedAttribute()) if (port instanceof Port) show(port, part, added);
                }
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("diagram", diagram.getName());
        result.put("added", added);
        return result;
    }

    public static void layout(Diagram diagram) {
        LayoutManager layout = new LayoutManager(Project.getProject(diagram).getDiagram(diagram));
        List<PresentationElement> all = new ArrayList<>();
        collect(Project.getProject(diagram).getDiagram(diagram), all);
        layout.applyQuickLayout(all);
    }

    private static PresentationElement show(Element element, PresentationElement parent, List<String> added) {
        for (PresentationElement child : parent.getPresentationElements()) if (child.getElement() == element) return child;
        added.add(element.getHumanName());
        return PresentationElementsManager.getInstance().createShapeElement(element, parent);
    }

    private static void collect(PresentationElement symbol, List<PresentationElement> all) {
        for (PresentationElement child : symbol.getPresentationElements()) {
            all.add(child);
            collect(child, all);
        }
    }
}
