/* Host stand-in: the symbol of a part property. */
package com.nomagic.magicdraw.uml.symbols.shapes;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public class PartView extends ShapeElement {
    public PartView(Element element) {
        super(element);
    }
}
