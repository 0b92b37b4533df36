/* OMF replacement: shortcuts to the host's open project and active diagram. */
package com.samares_engineering.omf.omf_core_framework.utils;

import com.nomagic.magicdraw.core.Application;
import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.host.HostUi;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.ArrayList;
import java.util.List;

public final class OMFUtils {
    private OMFUtils() {
    }

    public static Project getProject() {
        return Application.getInstance().getProject();
    }

    public static DiagramPresentationElement getActiveDiagram() {
        Project project = getProject();
        return project == null ? null : project.getActiveDiagram();
    }

    /** The elements selected in the containment tree. */
    public static List<Element> getSelectedBrowserElements() {
        return HostUi.selectedElements();
    }

    /** Selects the elements in the containment tree (the host's browser selection). */
    public static void selectElementsInContainmentTree(List<? extends Element> elements) {
        HostUi.select(new ArrayList<>(elements), List.of());
    }
}
