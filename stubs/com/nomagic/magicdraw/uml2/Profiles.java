/* Host stand-in: tagged values by tag definition (a tag is an attribute of its stereotype). */
package com.nomagic.magicdraw.uml2;

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;

public final class Profiles {
    private Profiles() {
    }

    public static void setValue(Element element, Stereotype stereotype, Property tag, Object value) {
        StereotypesHelper.setStereotypePropertyValue(element, stereotype, tag.getName(), value);
    }

    public static void clearValue(Element element, Property tag) {
        StereotypesHelper.setStereotypePropertyValue(element, (Stereotype) tag.getOwner(), tag.getName(), null);
    }

    public static Object getFirstValue(Element element, Property tag) {
        return tag == null ? null
                : StereotypesHelper.getStereotypePropertyFirst(element, (Stereotype) tag.getOwner(), tag.getName());
    }
}
