/* OMF replacement: the SysML v2 simulation. The stand-in host's projects are SysML v1: none has a SysML v2 simulation. */
package com.samares_engineering.omf.omf_core_framework.feature.mcp;

import com.dassault_systemes.modeler.foundation.model.ModelElement;
import com.nomagic.magicdraw.core.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Sysml2Simulation {
    private Sysml2Simulation() {
    }

    /** Keys phase, ready, busy, runaway: nothing is ever initialized here. */
    public static Map<String, Object> status(Project project) {
        Map<String, Object> status = new HashMap<>();
        status.put("phase", "none");
        status.put("ready", false);
        status.put("busy", false);
        status.put("runaway", null);
        return status;
    }

    public static void terminate(Project project) {
    }

    public static Object eval(Project project, String js) {
        throw notSysml2(project);
    }

    public static void run(ModelElement context) {
        throw new UnsupportedOperationException("not a SysML v2 element: " + context);
    }

    public static void step(Project project, int steps) {
        throw notSysml2(project);
    }

    public static List<Map<String, Object>> parts(Project project) {
        return List.of();
    }

    public static void inject(Project project, String signal, String path) {
        throw notSysml2(project);
    }

    public static Map<String, List<String>> activeStates(Project project) {
        return Map.of();
    }

    public static int cursor(Project project) {
        return 0;
    }

    public static List<Map<String, Object>> journal(Project project, int since) {
        return List.of();
    }

    private static UnsupportedOperationException notSysml2(Project project) {
        return new UnsupportedOperationException(project.getName() + " is not a SysML v2 project");
    }
}
