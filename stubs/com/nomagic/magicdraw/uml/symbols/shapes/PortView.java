/* Host stand-in: the symbol of a port, showing its name and / or its type. */
package com.nomagic.magicdraw.uml.symbols.shapes;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public class PortView extends ShapeElement {
    private boolean showName = true;
    private boolean showType;

    public PortView(Element element) {
        super(element);
    }

    public boolean getShowName() {
        return showName;
    }

    public void setShowName(boolean showName) {
        this.showName = showName;
    }

    public boolean getShowType() {
        return showType;
    }

    public void setShowType(boolean showType) {
        this.showType = showType;
    }

    @Override
    public String toString() {
        return super.toString() + " showName=" + showName + " showType=" + showType;
    }
}
