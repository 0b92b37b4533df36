/* OMF replacement: selects model elements in the containment tree (the host's browser selection). */
package com.samares_engineering.omf.omf_core_framework.utils;

import com.nomagic.magicdraw.host.HostUi;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ElementAction {
    private final Element element;

    public ElementAction(Element element) {
        this.element = element;
    }

    public void selectInBrowser() {
        selectManyInBrowser(element == null ? List.of() : List.of(element));
    }

    public void selectManyInBrowser(Collection<? extends Element> elements) {
        HostUi.select(new ArrayList<>(elements), List.of());
    }
}
