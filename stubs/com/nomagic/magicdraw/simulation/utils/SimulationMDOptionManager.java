/* Host stand-in: the simulation options of each project, by option id (false until set). */
package com.nomagic.magicdraw.simulation.utils;

import com.nomagic.magicdraw.core.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class SimulationMDOptionManager {
    private static final SimulationMDOptionManager INSTANCE = new SimulationMDOptionManager();
    private final Map<Project, Map<String, Object>> options = new WeakHashMap<>();

    public static SimulationMDOptionManager getInstance() {
        return INSTANCE;
    }

    public boolean getBooleanProjectOptionValue(Project project, String id) {
        return Boolean.TRUE.equals(options.computeIfAbsent(project, p -> new HashMap<>()).get(id));
    }

    public void setProjectOptionValue(Project project, String id, Object value) {
        options.computeIfAbsent(project, p -> new HashMap<>()).put(id, value);
    }
}
