/*
 * Host stand-in: the one implementation of every metamodel interface. Each element is a dynamic proxy
 * over a ModelObject that keeps its id, owner, owned elements (in order), stereotypes and the values of
 * its properties by name. Owned collections (ownedAttribute, region, subvertex, end, ...) are live views
 * of the owned elements filtered by their element type; get_xOfY() back-references and the derived UML
 * members (incoming, outgoing, general, source / target, ...) are computed from the project's tree.
 * Every change is journaled in the open session, so that cancelSession undoes it.
 */
package com.nomagic.uml2.impl;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.*;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.ConnectorEnd;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex;
import com.nomagic.uml2.ext.magicdraw.activities.mdbasicactivities.ActivityEdge;
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdinformationflows.InformationFlow;
import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Dependency;

import java.lang.reflect.*;
import java.util.*;

/**
 * Every metamodel interface is answered here by method name alone, not by code written for each
 * metaclass as in the tool. Any getX or isX therefore returns a stored value, an empty list or a
 * default, even for a property the real metaclass does not have.
 */
public final class ModelObject implements InvocationHandler {

    /** Packages of the metamodel interfaces, searched when a metaclass is named. */
    private static final String[] PACKAGES = {
            "classes.mdkernel", "classes.mddependencies", "classes.mdinterfaces", "compositestructures.mdports",
            "compositestructures.mdinternalstructures", "auxiliaryconstructs.mdinformationflows",
            "auxiliaryconstructs.mdmodels", "commonbehaviors.mdbasicbehaviors", "commonbehaviors.mdcommunications",
            "commonbehaviors.mdsimpletime", "activities.mdfundamentalactivities", "activities.mdbasicactivities",
            "activities.mdintermediateactivities", "actions.mdbasicactions", "actions.mdcompleteactions",
            "statemachines.mdbehaviorstatemachines", "interactions.mdbasicinteractions", "mdprofiles", "mdusecases"};

    /** Collections made of owned elements. */
    private static final Set<String> OWNED = Set.of("ownedAttribute", "ownedConnector", "ownedBehavior",
            "ownedDiagram", "ownedComment", "ownedMember", "packagedElement", "nestedPackage", "ownedStereotype",
            "ownedParameter", "ownedOperation", "ownedEnd", "ownedPort", "ownedLiteral", "region", "subvertex",
            "transition", "connectionPoint", "trigger", "node", "edge", "lifeline", "message", "fragment",
            "output", "input", "result");

    /** Single values that the element owns. */
    private static final Set<String> OWNED_VALUE = Set.of("entry", "exit", "doActivity", "effect", "guard",
            "specification", "when", "expr", "object", "result", "changeExpression");

    /** Single values that are the owner itself. */
    private static final Set<String> OWNER_VALUE = Set.of("container", "activity", "state", "enumeration",
            "interaction", "_connectorOfEnd");

    private static final Map<String, java.lang.Class<?>> METACLASSES = new HashMap<>();
    private static long nextId = 1;

    final Project project;
    final java.lang.Class<?> type;
    final String id;
    private Element self;
    private Element owner;
    private final List<Element> owned = new ArrayList<>();
    private final Map<String, Object> values = new HashMap<>();
    private final List<Stereotype> stereotypes = new ArrayList<>();
    private boolean editable = true;

    private ModelObject(Project project, java.lang.Class<?> type) {
        this.project = project;
        this.type = type;
        // Ids are "_" followed by one static counter shared by all projects, so "_1", "_2" and so
        // on follow creation order, unlike the identifiers the tool generates.
        this.id = "_" + nextId++;
    }

    /** A new element of the metamodel interface [type], not yet owned. */
    public static <T extends Element> T create(Project project, java.lang.Class<T> type) {
        ModelObject object = new ModelObject(project, type);
        object.self = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new java.lang.Class<?>[]{type}, object));
        return type.cast(object.self);
    }

    /** The metamodel interface of that simple name, or null. */
    public static java.lang.Class<?> metaclass(String name) {
        return METACLASSES.computeIfAbsent(name, n -> {
            for (String p : PACKAGES) {
                try {
                    return java.lang.Class.forName("com.nomagic.uml2.ext.magicdraw." + p + "." + n);
                } catch (ClassNotFoundException ignored) {
                }
            }
            return null;
        });
    }

    public static ModelObject of(Object element) {
        return element != null && Proxy.isProxyClass(element.getClass())
                && Proxy.getInvocationHandler(element) instanceof ModelObject m ? m : null;
    }

    public Project getProject() {
        return project;
    }

    public List<Stereotype> stereotypes() {
        return stereotypes;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Drops the references this element holds to removed elements. */
    public void forget(Set<Element> removed) {
        for (Map.Entry<String, Object> entry : List.copyOf(values.entrySet())) {
            if (entry.getValue() instanceof Collection<?> list) {
                list.removeIf(removed::contains);
            } else if (removed.contains(entry.getValue())) {
                set(entry.getKey(), null);
            }
        }
    }

    /** A new element of the same metaclass with this one's values and stereotypes, not owned (for cloning). */
    public Element copy() {
        ModelObject copy = of(create(project, type.asSubclass(Element.class)));
        values.forEach((key, value) -> {
            if (value instanceof Collection<?> list) {
                JournaledList items = copy.new JournaledList();
                items.addAll(list);
                copy.values.put(key, items);
            } else {
                copy.values.put(key, value);
            }
        });
        copy.stereotypes.addAll(stereotypes);
        return copy.self;
    }

    /** Points the references this element holds at their replacements in [map] (for cloning). */
    public void remap(Map<Element, Element> map) {
        for (Map.Entry<String, Object> entry : List.copyOf(values.entrySet())) {
            if (entry.getValue() instanceof List<?> list) {
                @SuppressWarnings("unchecked") List<Object> items = (List<Object>) list;
                for (int i = 0; i < items.size(); i++) {
                    if (map.containsKey(items.get(i))) items.set(i, map.get(items.get(i)));
                }
            } else if (entry.getValue() != null && map.containsKey(entry.getValue())) {
                Object old = entry.getValue();
                values.put(entry.getKey(), map.get(old));
                project.journal(() -> values.put(entry.getKey(), old));
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Object arg = args == null || args.length == 0 ? null : args[0];
        switch (name) {
            case "equals": return proxy == arg;
            case "hashCode": return System.identityHashCode(proxy);
            case "toString": return humanName();
            case "getID": return id;
            case "getOwner": return owner;
            case "setOwner": setOwner((Element) arg); return null;
            case "getOwnedElement": return new ArrayList<>(owned);
            case "getHumanType": return humanType();
            case "getHumanName": return humanName();
            case "isEditable": return editable;
            case "getAppliedStereotype": return new ArrayList<>(stereotypes);
            case "getQualifiedName": return qualifiedName();
            case "set_connectorOfEnd": setOwner((Element) arg); return null;
            case "get_directedRelationshipOfSource": case "getDirectedRelationshipOfSource":
                return related(DirectedRelationship.class, "getSource");
            case "get_directedRelationshipOfTarget": case "getDirectedRelationshipOfTarget":
                return related(DirectedRelationship.class, "getTarget");
            default:
        }
        boolean getter = name.startsWith("get") || name.startsWith("is") && method.getParameterCount() == 0;
        String key = property(name);
        if (name.startsWith("set") && args != null && args.length == 1) {
            set(key, arg);
            return null;
        }
        // Any method that is neither a getter nor a one-argument setter throws
        // UnsupportedOperationException in this stub, where the tool's element classes implement
        // every operation of the interface.
        if (!getter) throw new UnsupportedOperationException(type.getSimpleName() + "." + name);
        boolean many = Collection.class.isAssignableFrom(method.getReturnType());
        if (OWNER_VALUE.contains(key)) return method.getReturnType().isInstance(owner) ? owner : null;
        if (key.startsWith("_")) {
            List<Element> users = backReferences(key);
            return many ? users : users.stream().findFirst().orElse(null);
        }
        if (many) {
            Collection<?> derived = derived(key);
            if (derived != null) return derived;
            if (OWNED.contains(key) || key.equals("end") && self instanceof Connector) {
                return new OwnedView(elementType(method));
            }
            return values.computeIfAbsent(key, k -> new JournaledList());
        }
        if (key.equals("association")) {
            return allOf(Association.class).stream().filter(a -> a.getMemberEnd().contains(self)).findFirst().orElse(null);
        }
        Object value = values.get(key);
        if (OWNED_VALUE.contains(key) && value != null && ModelObject.of(value).owner != self) return null;
        // An unset kind is the first literal (initial, external, none), as in UML.
        if (value == null && method.getReturnType().isEnum()) return method.getReturnType().getEnumConstants()[0];
        if (value == null && method.getReturnType().isPrimitive()) {
            return method.getReturnType() == boolean.class ? Boolean.FALSE : 0;
        }
        return value;
    }

    private static String property(String method) {
        String rest = method.startsWith("is") ? method.substring(2) : method.substring(3);
        if (rest.startsWith("_")) return rest;
        return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
    }

    private void set(String key, Object value) {
        if (OWNER_VALUE.contains(key)) {
            setOwner((Element) value);
            return;
        }
        Object old = values.get(key);
        if (OWNED_VALUE.contains(key)) {
            if (old instanceof Element o && o.getOwner() == self) o.setOwner(null);
            if (value instanceof Element v) v.setOwner(self);
        }
        values.put(key, value);
        project.journal(() -> values.put(key, old));
        // A generalization stands under its specific classifier.
        if (key.equals("specific") && owner == null && value instanceof Element v) setOwner(v);
    }

    private void setOwner(Element newOwner) {
        Element oldOwner = owner;
        if (oldOwner == newOwner) return;
        int index = -1;
        if (oldOwner != null) {
            List<Element> siblings = of(oldOwner).owned;
            index = siblings.indexOf(self);
            siblings.remove(self);
        }
        owner = newOwner;
        if (newOwner != null) of(newOwner).owned.add(self);
        int oldIndex = index;
        project.journal(() -> {
            if (owner != null) of(owner).owned.remove(self);
            owner = oldOwner;
            if (oldOwner != null) of(oldOwner).owned.add(Math.max(0, Math.min(oldIndex, of(oldOwner).owned.size())), self);
        });
    }

    /** The UML members computed from other elements, or null. */
    private Collection<?> derived(String key) {
        switch (key) {
            case "incoming": case "outgoing": {
                java.lang.Class<? extends Element> edge = self instanceof Vertex ? Transition.class : ActivityEdge.class;
                String end = key.equals("incoming") ? "target" : "source";
                return allOf(edge).stream().filter(e -> of(e).values.get(end) == self).toList();
            }
            case "source": case "target":
                if (!(self instanceof DirectedRelationship)) return null;
                return ends(key.equals("source"));
            case "clientDependency":
                return allOf(Dependency.class).stream().filter(d -> d.getClient().contains(self)).toList();
            case "general":
                return allOf(Generalization.class).stream().filter(g -> g.getSpecific() == self)
                        .map(Generalization::getGeneral).filter(Objects::nonNull).toList();
            case "attribute":
                return ((com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class) self).getOwnedAttribute();
            case "end":
                if (self instanceof Connector) return null;
                return allOf(ConnectorEnd.class).stream().filter(e -> e.getRole() == self).toList();
            default:
                return null;
        }
    }

    private List<Element> ends(boolean source) {
        if (self instanceof Generalization g) {
            Element end = source ? g.getSpecific() : g.getGeneral();
            return end == null ? List.of() : List.of(end);
        }
        if (self instanceof InformationFlow f) return new ArrayList<>(source ? f.getInformationSource() : f.getInformationTarget());
        if (self instanceof Dependency d) return new ArrayList<>(source ? d.getClient() : d.getSupplier());
        return List.of();
    }

    /** get_xOfY: the elements of metaclass X whose property y holds this element. */
    private List<Element> backReferences(String key) {
        int of = key.lastIndexOf("Of");
        String typeName = Character.toUpperCase(key.charAt(1)) + key.substring(2, of);
        String property = Character.toLowerCase(key.charAt(of + 2)) + key.substring(of + 3);
        java.lang.Class<?> metaclass = metaclass(typeName);
        List<Element> result = new ArrayList<>();
        // A metaclass the stand-in does not hold has no instances.
        if (metaclass == null) return result;
        for (Element element : project.allElements()) {
            if (!metaclass.isInstance(element)) continue;
            Object value = of(element).values.get(property);
            if (value == self || value instanceof Collection<?> c && c.contains(self)) result.add(element);
        }
        return result;
    }

    private List<Element> related(java.lang.Class<? extends DirectedRelationship> type, String end) {
        List<Element> result = new ArrayList<>();
        for (DirectedRelationship r : allOf(type)) {
            if ((end.equals("getSource") ? r.getSource() : r.getTarget()).contains(self)) result.add(r);
        }
        return result;
    }

    private <T> List<T> allOf(java.lang.Class<T> type) {
        return project.allElements().stream().filter(type::isInstance).map(type::cast).toList();
    }

    private static java.lang.Class<?> elementType(Method method) {
        if (method.getGenericReturnType() instanceof ParameterizedType p
                && p.getActualTypeArguments()[0] instanceof java.lang.Class<?> c) return c;
        return Element.class;
    }

    public String humanType() {
        return type.getSimpleName().replaceAll("(?<=[a-z])(?=[A-Z])", " ");
    }

    private String humanName() {
        Object name = values.get("name");
        return name == null || name.toString().isEmpty() ? humanType() : humanType() + " " + name;
    }

    private String qualifiedName() {
        Object name = values.get("name");
        String own = name == null ? "" : name.toString();
        return owner == null || of(owner).owner == null ? own : of(owner).qualifiedName() + "::" + own;
    }

    /** A live view of the owned elements of one type; adding owns, removing releases. */
    private final class OwnedView extends AbstractList<Element> {
        private final java.lang.Class<?> elementType;

        OwnedView(java.lang.Class<?> elementType) {
            this.elementType = elementType;
        }

        private List<Element> items() {
            return owned.stream().filter(elementType::isInstance).toList();
        }

        @Override
        public Element get(int index) {
            return items().get(index);
        }

        @Override
        public int size() {
            return items().size();
        }

        @Override
        public void add(int index, Element element) {
            // The index is ignored. The element is appended to the end of this owner's elements,
            // unlike the List contract, which inserts at that position.
            element.setOwner(self);
        }

        @Override
        public Element remove(int index) {
            Element element = items().get(index);
            element.setOwner(null);
            return element;
        }
    }

    /** A property list whose changes are undone with the session. */
    private final class JournaledList extends AbstractList<Object> {
        private final List<Object> items = new ArrayList<>();

        @Override
        public Object get(int index) {
            return items.get(index);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public void add(int index, Object element) {
            items.add(index, element);
            project.journal(() -> items.remove(element));
        }

        @Override
        public Object set(int index, Object element) {
            Object old = items.set(index, element);
            project.journal(() -> items.set(index, old));
            return old;
        }

        @Override
        public Object remove(int index) {
            Object element = items.remove(index);
            project.journal(() -> items.add(Math.min(index, items.size()), element));
            return element;
        }
    }
}
