/* Host stand-in: hyperlinks of elements to other elements; one of an element's links is the active one. */
package com.nomagic.magicdraw.hyperlinks;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HyperlinkUtils {
    /** A link named [text] to the [target] element. */
    public record Hyperlink(String text, Element target) {
    }

    private static final Map<Element, List<Hyperlink>> LINKS = new LinkedHashMap<>();
    private static final Map<Element, Hyperlink> ACTIVE = new LinkedHashMap<>();

    private HyperlinkUtils() {
    }

    public static Hyperlink createHyperlink(String text, Element target) {
        return new Hyperlink(text, target);
    }

    public static void addHyperlink(Element element, Hyperlink hyperlink) {
        List<Hyperlink> links = LINKS.computeIfAbsent(element, e -> new ArrayList<>());
        links.add(hyperlink);
        Project.getProject(element).journal(() -> links.remove(hyperlink));
    }

    public static void makeActive(Element element, Hyperlink hyperlink) {
        Hyperlink old = ACTIVE.put(element, hyperlink);
        Project.getProject(element).journal(() -> ACTIVE.put(element, old));
    }

    /** The elements holding a link to [target], each with that link. */
    public static Map<Element, Hyperlink> getAllHyperlinksToElement(Element target) {
        Map<Element, Hyperlink> result = new LinkedHashMap<>();
        LINKS.forEach((element, links) -> links.stream().filter(l -> l.target() == target).findFirst()
                .ifPresent(l -> result.put(element, l)));
        return result;
    }
}
