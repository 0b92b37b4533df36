/*
 * OMF replacement: shows connectors realizing item flows on the active diagram. A connector not yet
 * drawn gets a path between the symbols of its end ports (a port on a part is looked up inside the
 * part's symbol); the item flows are shown as part of their connector.
 */
package com.samares_engineering.omf.omf_public_features.reverseitemflow;

import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.magicdraw.uml.symbols.paths.PathElement;
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

import java.util.ArrayList;
import java.util.List;

public final class RealizedItemFlowDiagramDisplay {
    private RealizedItemFlowDiagramDisplay() {
    }

    public static List<PathElement> redisplayOnActiveDiagram(List<Connector> connectors, List<InformationFlow> itemFlows) {
        List<PathElement> drawn = new ArrayList<>();
        DiagramPresentationElement diagram = OMFUtils.getActiveDiagram();
        if (diagram == null) return drawn;
        for (Connector connector : connectors) {
            if (diagram.findPresentationElement(connector, PresentationElement.class) != null || connector.getEnd().size() != 2) continue;
            List<PresentationElement> ends = new ArrayList<>();
            for (ConnectorEnd end : connector.getEnd()) {
                PresentationElement holder = end.getPartWithPort() == null ? diagram
                        : diagram.findPresentationElement(end.getPartWithPort(), PresentationElement.class);
                PresentationElement port = holder == null ? null : holder.findPresentationElement(end.getRole(), PresentationElement.class);
                if (port != null) ends.add(port);
            }
            if (ends.size() == 2) {
                drawn.add(PresentationElementsManager.getInstance().createPathElement(connector, ends.get(0), ends.get(1)));
            }
        }
        return drawn;
    }
}
