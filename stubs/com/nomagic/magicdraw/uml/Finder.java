/* Host stand-in: searches the model tree by name and / or by metaclass. */
package com.nomagic.magicdraw.uml;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public final class Finder {
    private Finder() {
    }

    public static ByNameAll byNameAllRecursively() {
        return new ByNameAll();
    }

    public static ByType byTypeRecursively() {
        return new ByType();
    }

    public static ByName byNameRecursively() {
        return new ByName();
    }

    /** Elements of any of the types whose name matches (contains) the given name. */
    public static final class ByNameAll {
        public Collection<Element> find(Element root, Class<?>[] types, String name) {
            return under(List.of(root), types, name);
        }

        public Collection<Element> find(Project project, Class<?>[] types, String name) {
            return under(new ArrayList<>(project.getRoots()), types, name);
        }
    }

    /** The first element of the type whose name matches (contains) the given name, or null. */
    public static final class ByName {
        public <T> T find(Element root, Class<T> type, String name) {
            List<Element> found = under(List.of(root), new Class<?>[]{type}, name);
            return found.isEmpty() ? null : type.cast(found.get(0));
        }
    }

    /** Elements of any of the types. */
    public static final class ByType {
        @SuppressWarnings("unchecked")
        public <T extends Element> Collection<T> find(Element root, Class<? extends T>[] types) {
            return (Collection<T>) under(List.of(root), types, null);
        }

        @SuppressWarnings("unchecked")
        public <T extends Element> Collection<T> find(Project project, Class<? extends T>[] types) {
            return (Collection<T>) under(new ArrayList<>(project.getRoots()), types, null);
        }

        @SuppressWarnings("unchecked")
        public <T extends Element> Collection<T> find(Element root, Class<T> type) {
            return (Collection<T>) under(List.of(root), new Class<?>[]{type}, null);
        }
    }

    private static List<Element> under(List<? extends Element> roots, Class<?>[] types, String name) {
        List<Element> found = new ArrayList<>();
        for (Element root : roots) {
            Project project = Project.getProject(root);
            for (Element element : project.allElementsUnder(root)) {
                if (element == root) continue;
                if (Arrays.stream(types).noneMatch(t -> t.isInstance(element))) continue;
                if (name != null && !(element instanceof NamedElement n && n.getName() != null && n.getName().contains(name))) continue;
                found.add(element);
            }
        }
        return found;
    }
}
