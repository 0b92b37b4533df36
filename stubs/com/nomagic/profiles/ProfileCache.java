/* Host stand-in: names a profile in one project. */
package com.nomagic.profiles;

import com.nomagic.magicdraw.core.Project;

public class ProfileCache {
    private final Project project;
    private final String name;

    public ProfileCache(Project project, String name) {
        this.project = project;
        this.name = name;
    }

    public Project getProject() {
        return project;
    }

    public String getName() {
        return name;
    }
}
