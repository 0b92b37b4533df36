/* Host stand-in: one profile wrapper per class and project, made on first request. */
package com.nomagic.profiles;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.uml2.project.ElementProject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public final class ProfilesBridge {
    private static final Map<Project, Map<Class<?>, ProfileImplementation>> WRAPPERS = new WeakHashMap<>();

    private ProfilesBridge() {
    }

    public static <T extends ProfileImplementation> T getProfile(Class<T> type, BaseElement context) {
        return getProfile(type, Project.getProject(context));
    }

    public static <T extends ProfileImplementation> T getProfile(Class<T> type, ElementProject project) {
        Map<Class<?>, ProfileImplementation> wrappers = WRAPPERS.get((Project) project);
        return wrappers == null ? null : type.cast(wrappers.get(type));
    }

    public static <T extends ProfileImplementation> T createProfile(Class<T> type, BaseElement context,
            Function<ProfileCache, T> factory, String name, String uri) {
        return createProfile(type, Project.getProject(context), factory, name, uri);
    }

    public static <T extends ProfileImplementation> T createProfile(Class<T> type, ElementProject project,
            Function<ProfileCache, T> factory, String name, String uri) {
        T wrapper = factory.apply(new ProfileCache((Project) project, name));
        WRAPPERS.computeIfAbsent((Project) project, p -> new HashMap<>()).put(type, wrapper);
        return wrapper;
    }
}
