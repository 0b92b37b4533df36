/* Host stand-in: the application singleton (the open project, the environment options). */
package com.nomagic.magicdraw.core;

import com.nomagic.magicdraw.core.options.EnvironmentOptions;
import com.nomagic.magicdraw.core.project.ProjectEventListener;
import com.nomagic.magicdraw.core.project.ProjectsManager;

import java.util.ArrayList;
import java.util.List;

public class Application {
    private static final Application INSTANCE = new Application();
    private final EnvironmentOptions environmentOptions = new EnvironmentOptions();
    private final List<ProjectEventListener> projectListeners = new ArrayList<>();
    private final List<Runnable> startListeners = new ArrayList<>();
    private final ProjectsManager projectsManager = new ProjectsManager();
    private Project project;
    private com.nomagic.magicdraw.ui.MainFrame mainFrame;

    public static Application getInstance() {
        return INSTANCE;
    }

    public Project getProject() {
        return project;
    }

    public ProjectsManager getProjectsManager() {
        return projectsManager;
    }

    /** The modeller's main window, never shown (none when headless): dialogs stand on their own. */
    public synchronized com.nomagic.magicdraw.ui.MainFrame getMainFrame() {
        if (mainFrame == null && !java.awt.GraphicsEnvironment.isHeadless()) mainFrame = new com.nomagic.magicdraw.ui.MainFrame();
        return mainFrame;
    }

    public EnvironmentOptions getEnvironmentOptions() {
        return environmentOptions;
    }

    public void addProjectEventListener(ProjectEventListener listener) {
        projectListeners.add(listener);
    }

    public void removeProjectEventListener(ProjectEventListener listener) {
        projectListeners.remove(listener);
    }

    public void addStartListener(Runnable listener) {
        startListeners.add(listener);
    }

    /** Tells the start listeners that the application has started. */
    public void started() {
        List<Runnable> listeners = new ArrayList<>(startListeners);
        startListeners.clear();
        for (Runnable listener : listeners) listener.run();
    }

    /** Opens a new empty project and tells the project listeners. */
    public Project newProject(String name) {
        project = new Project(name);
        for (ProjectEventListener listener : new ArrayList<>(projectListeners)) listener.projectOpened(project);
        return project;
    }

    /** Closes the open project. */
    public void closeProject() {
        project = null;
    }
}
