/* Host stand-in: what the application tells a plug-in when a project opens. */
package com.nomagic.magicdraw.core.project;

import com.nomagic.magicdraw.core.Project;

public interface ProjectEventListener {
    void projectOpened(Project project);
}
