/* Host stand-in: sets the ends of a relationship (the source / target of an information flow). */
package com.nomagic.magicdraw.uml2;

import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;

import java.util.Collection;

public final class Elements {
    private Elements() {
    }

    public static void setClientElement(Element relationship, Element client) {
        addEnd(((InformationFlow) relationship).getInformationSource(), client);
    }

    public static void setSupplierElement(Element relationship, Element supplier) {
        addEnd(((InformationFlow) relationship).getInformationTarget(), supplier);
    }

    private static void addEnd(Collection<NamedElement> ends, Element end) {
        if (!ends.contains(end)) ends.add((NamedElement) end);
    }
}
