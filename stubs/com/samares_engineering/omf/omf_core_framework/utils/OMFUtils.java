/* OMF replacement: shortcuts to the host's open project and active diagram. */
package com.samares_engineering.omf.omf_core_framework.utils;

import com.nomagic.magicdraw.core.Application;
import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;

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
}
