/* Host stand-in: the frame symbol of a diagram (its element is the diagram). */
package com.nomagic.magicdraw.uml.symbols.shapes;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public class DiagramFrameView extends ShapeElement {
    public DiagramFrameView(Element element) {
        super(element);
    }
}
