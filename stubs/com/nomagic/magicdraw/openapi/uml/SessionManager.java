/*
 * Host stand-in: model edit sessions. A session journals every change of the project; closing keeps
 * them, cancelling undoes them in reverse order. Sessions do not nest.
 */
package com.nomagic.magicdraw.openapi.uml;

import com.nomagic.magicdraw.core.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private final Map<Project, List<Runnable>> open = new HashMap<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public void createSession(Project project, String name) {
        if (open.containsKey(project)) throw new IllegalStateException("Session already created: " + name);
        List<Runnable> journal = new ArrayList<>();
        open.put(project, journal);
        project.swapJournal(journal);
    }

    public boolean isSessionCreated(Project project) {
        return open.containsKey(project);
    }

    public void closeSession(Project project) {
        if (open.remove(project) == null) throw new IllegalStateException("No session is created");
        project.swapJournal(null);
    }

    /** Runs [body] in a new session: closed after it, cancelled (and the error rethrown) when it fails. */
    public <T> T callInsideSession(Project project, String name, Callable<T> body) {
        createSession(project, name);
        try {
            T result = body.call();
            closeSession(project);
            return result;
        } catch (Exception e) {
            if (isSessionCreated(project)) cancelSession(project);
            throw e instanceof RuntimeException r ? r : new IllegalStateException(e);
        } catch (Error e) {
            if (isSessionCreated(project)) cancelSession(project);
            throw e;
        }
    }

    public void cancelSession(Project project) {
        List<Runnable> journal = open.remove(project);
        if (journal == null) throw new IllegalStateException("No session is created");
        project.swapJournal(null);
        for (int i = journal.size() - 1; i >= 0; i--) journal.get(i).run();
    }
}
