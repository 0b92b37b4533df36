/* Host stand-in: makes the descriptor of a project saved to a local file. */
package com.nomagic.magicdraw.core.project;

import com.nomagic.magicdraw.core.Project;

import java.io.File;

public final class ProjectDescriptorsFactory {
    private ProjectDescriptorsFactory() {
    }

    public static ProjectDescriptor createLocalProjectDescriptor(Project project, File file) {
        return new ProjectDescriptor(project, file);
    }
}
