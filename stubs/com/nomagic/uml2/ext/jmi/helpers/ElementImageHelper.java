/* Host stand-in: the custom image shown for an element. */
package com.nomagic.uml2.ext.jmi.helpers;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import javax.swing.ImageIcon;
import java.util.Map;
import java.util.WeakHashMap;

public final class ElementImageHelper {
    private static final Map<Element, ImageIcon> IMAGES = new WeakHashMap<>();

    private ElementImageHelper() {
    }

    public static void setCustomImageInformation(Element element, ImageIcon image) {
        ImageIcon old = IMAGES.put(element, image);
        Project.getProject(element).journal(() -> IMAGES.put(element, old));
    }
}
