/* Host stand-in: a path symbol between two symbols (client first, supplier second). */
package com.nomagic.magicdraw.uml.symbols.paths;

import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public class PathElement extends PresentationElement {
    private final PresentationElement client;
    private final PresentationElement supplier;

    public PathElement(Element element, PresentationElement client, PresentationElement supplier) {
        super(element);
        this.client = client;
        this.supplier = supplier;
        setBounds(client.getBounds().union(supplier.getBounds()));
    }

    public PresentationElement getClient() {
        return client;
    }

    public PresentationElement getSupplier() {
        return supplier;
    }
}
