/* Host stand-in: what a project is saved as (the project and the local file it goes to). */
package com.nomagic.magicdraw.core.project;

import com.nomagic.magicdraw.core.Project;

import java.io.File;

public class ProjectDescriptor {
    private final Project project;
    private final File file;

    ProjectDescriptor(Project project, File file) {
        this.project = project;
        this.file = file;
    }

    public Project getProject() {
        return project;
    }

    public File getFile() {
        return file;
    }
}
