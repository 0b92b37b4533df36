/*
 * Host stand-in: the menus that plug-ins add actions to (browser, diagram, main) and the current
 * selection (elements in the containment tree, symbols on the active diagram).
 */
package com.nomagic.magicdraw.host;

import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class HostUi {
    /** An entry of a menu. */
    public record HostAction(String name, String category, Predicate<List<Element>> available,
                             Consumer<List<Element>> perform) {
    }

    private static final Map<String, Map<String, HostAction>> MENUS = new LinkedHashMap<>();
    private static List<Element> selectedElements = new ArrayList<>();
    private static List<PresentationElement> selectedSymbols = new ArrayList<>();

    private HostUi() {
    }

    public static void add(String menu, HostAction action) {
        MENUS.computeIfAbsent(menu, m -> new LinkedHashMap<>()).put(action.name(), action);
    }

    public static void remove(String menu, String name) {
        MENUS.getOrDefault(menu, new LinkedHashMap<>()).remove(name);
    }

    public static Map<String, Map<String, HostAction>> menus() {
        return MENUS;
    }

    public static void select(List<Element> elements, List<PresentationElement> symbols) {
        selectedElements = new ArrayList<>(elements);
        selectedSymbols = new ArrayList<>(symbols);
    }

    public static List<Element> selectedElements() {
        return selectedElements;
    }

    public static List<PresentationElement> selectedSymbols() {
        return selectedSymbols;
    }
}
