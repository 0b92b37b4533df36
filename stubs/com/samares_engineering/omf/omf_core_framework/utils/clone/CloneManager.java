/*
 * OMF replacement: copies a set of elements under a new owner. An element whose owner is copied too
 * stays under the owner's copy; the others go under the target owner. References between copied
 * elements are pointed at the copies. Elements of the filtered metaclasses are left out on request.
 */
package com.samares_engineering.omf.omf_core_framework.utils.clone;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.impl.ModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CloneManager {
    private final List<Class<?>> filtered = new ArrayList<>();
    private final List<Element> toCopy = new ArrayList<>();
    private final Map<Element, Element> originalCloned = new LinkedHashMap<>();

    public CloneManager(String name) {
    }

    public void addMetaClassToFilter(Class<?> metaclass) {
        filtered.add(metaclass);
    }

    public void addAllElementsToCopy(Collection<Element> elements) {
        for (Element element : elements) if (!toCopy.contains(element)) toCopy.add(element);
    }

    public void removeAllFilteredElements() {
        toCopy.removeIf(e -> filtered.stream().anyMatch(m -> m.isInstance(e)));
    }

    public void cloneElements(Element targetOwner) {
        for (Element element : toCopy) originalCloned.put(element, ModelObject.of(element).copy());
        for (Element element : toCopy) {
            Element ownerCopy = originalCloned.get(element.getOwner());
            originalCloned.get(element).setOwner(ownerCopy != null ? ownerCopy : targetOwner);
        }
        for (Element element : toCopy) ModelObject.of(originalCloned.get(element)).remap(originalCloned);
    }

    public Map<Element, Element> getOrignialClonedMap() {
        return originalCloned;
    }
}
