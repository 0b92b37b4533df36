/* Host stand-in: applies and looks up stereotypes (an applied stereotype or one that specializes it). */
package com.nomagic.uml2.ext.jmi.helpers;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StereotypesHelper {
    private static final Map<Element, Map<String, Object>> TAGGED_VALUES = new WeakHashMap<>();
    private StereotypesHelper() {
    }

    public static void addStereotype(Element element, Stereotype stereotype) {
        List<Stereotype> applied = ModelObject.of(element).stereotypes();
        if (applied.contains(stereotype)) return;
        applied.add(stereotype);
        Project.getProject(element).journal(() -> applied.remove(stereotype));
    }

    /** Replaces the value of [tag] of [stereotype] on [element]. */
    public static void setStereotypePropertyValue(Element element, Stereotype stereotype, String tag, Object value) {
        Map<String, Object> tags = TAGGED_VALUES.computeIfAbsent(element, e -> new java.util.HashMap<>());
        String key = stereotype.getName() + "::" + tag;
        Object old = tags.put(key, value);
        Project.getProject(element).journal(() -> tags.put(key, old));
    }

    public static void removeStereotype(Element element, Stereotype stereotype) {
        List<Stereotype> applied = ModelObject.of(element).stereotypes();
        int index = applied.indexOf(stereotype);
        if (index < 0) return;
        applied.remove(index);
        Project.getProject(element).journal(() -> applied.add(index, stereotype));
    }

    /** The first value of [tag] of [stereotype] on [element], or null. */
    public static Object getStereotypePropertyFirst(Element element, Stereotype stereotype, String tag) {
        Map<String, Object> tags = TAGGED_VALUES.get(element);
        Object value = tags == null || stereotype == null ? null : tags.get(stereotype.getName() + "::" + tag);
        return value instanceof List<?> list ? list.stream().findFirst().orElse(null) : value;
    }

    /** The stereotypes applied to [element], in the order applied. */
    public static List<Stereotype> getStereotypes(Element element) {
        return new java.util.ArrayList<>(element.getAppliedStereotype());
    }

    public static boolean hasStereotype(Element element, Stereotype stereotype) {
        return stereotype != null && element.getAppliedStereotype().contains(stereotype);
    }

    /** The values of [tag] of [stereotype] on [element]; empty when unset. */
    public static List<Object> getStereotypePropertyValue(Element element, Stereotype stereotype, String tag) {
        Map<String, Object> tags = TAGGED_VALUES.get(element);
        Object value = tags == null || stereotype == null ? null : tags.get(stereotype.getName() + "::" + tag);
        return value == null ? new java.util.ArrayList<>() : value instanceof List<?> list ? new java.util.ArrayList<>(list) : new java.util.ArrayList<>(List.of(value));
    }

    /** The profiles the project uses. */
    public static Collection<Profile> getAllProfiles(Project project) {
        return project.getRoots().stream().filter(Profile.class::isInstance).map(Profile.class::cast).toList();
    }

    public static boolean hasStereotypeOrDerived(Element element, Stereotype stereotype) {
        return stereotype != null && element.getAppliedStereotype().stream().anyMatch(s -> specializes(s, stereotype));
    }

    private static boolean specializes(Classifier classifier, Classifier general) {
        return classifier == general || classifier.getGeneral().stream().anyMatch(g -> specializes(g, general));
    }

    /** The UML metaclass [name]: a Class of that name in one of the project's profiles, or null. */
    public static com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class getMetaClassByName(Project project, String name) {
        return getAllProfiles(project).stream().flatMap(p -> project.allElementsUnder(p).stream())
                .filter(e -> e instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class c && !(e instanceof Stereotype)
                        && name.equals(c.getName()))
                .map(com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class.class::cast).findFirst().orElse(null);
    }

    /** A new stereotype [name] owned by [profile], extending [metaclasses]. */
    public static Stereotype createStereotype(Profile profile, String name,
                                              List<com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class> metaclasses) {
        // Unlike MagicDraw's StereotypesHelper, which also links the new stereotype to each given
        // metaclass through an Extension, this stub ignores metaclasses: the stereotype only gets
        // its name and its owner, so it extends no metaclass.
        Stereotype stereotype = ModelObject.create(Project.getProject(profile), Stereotype.class);
        stereotype.setName(name);
        stereotype.setOwner(profile);
        return stereotype;
    }

    public static Stereotype getStereotype(Project project, String name) {
        return project.allElements().stream().filter(e -> e instanceof Stereotype s && name.equals(s.getName()))
                .map(Stereotype.class::cast).findFirst().orElse(null);
    }
}
