/* Host stand-in: the symbol of a diagram embedded in another diagram (its overview content shown or not). */
package com.nomagic.magicdraw.uml.symbols.shapes;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.awt.Dimension;

public class DiagramShape extends ShapeElement {
    public static final Dimension DEFAULT_DIAGRAM_OVERVIEW_SIZE = new Dimension(200, 150);
    private boolean showDiagramOverviewContent;
    private boolean autoScaleDiagramOverviewContent;

    public DiagramShape(Element diagram) {
        super(diagram);
    }

    public boolean isShowDiagramOverviewContent() {
        return showDiagramOverviewContent;
    }

    public void setShowDiagramOverviewContent(boolean show) {
        showDiagramOverviewContent = show;
    }

    public boolean isAutoScaleDiagramOverviewContent() {
        return autoScaleDiagramOverviewContent;
    }

    public void setAutoScaleDiagramOverviewContent(boolean autoScale) {
        autoScaleDiagramOverviewContent = autoScale;
    }
}
