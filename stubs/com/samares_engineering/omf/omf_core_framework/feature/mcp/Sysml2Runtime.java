/* OMF replacement: the SysML v2 runtime. The stand-in host's projects are SysML v1: none is a SysML v2 project. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp;

import com.dassault_systemes.modeler.foundation.model.ModelElement;
import com.nomagic.magicdraw.core.Project;

import java.util.List;

public final class Sysml2Runtime {
    private Sysml2Runtime() {
    }

    public static boolean isSysml2Project(Project project) {
        return false;
    }

    /** The SysML v2 element with this id or path: none in a SysML v1 project. */
    public static ModelElement find(Project project, String idOrPath) {
        return null;
    }

    public static List<ModelElement> walk(Project project) {
        return List.of();
    }

    public static String metaclass(ModelElement element) {
        return null;
    }

    public static String name(ModelElement element) {
        return null;
    }

    public static Object feature(ModelElement element, String feature) {
        return null;
    }

    /** The SysML v2 roots owning the package [name]: none in a SysML v1 project. */
    public static List<ModelElement> rootsOwningPackage(Project project, String name) {
        return List.of();
    }

    public static void remove(ModelElement element) {
        throw new UnsupportedOperationException("not a SysML v2 element: " + element);
    }

    public static void importText(Project project, String text) {
        throw new UnsupportedOperationException(project.getName() + " is not a SysML v2 project");
    }
}
