/*
 * Host stand-in: the SysML profile that every project uses, as a read-only Profile holding the
 * stereotypes that the plug-in names. InterfaceBlock specializes Block, as in SysML.
 */
package com.nomagic.magicdraw.host;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Generalization;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;

import java.util.HashMap;
import java.util.Map;

public final class SysmlProfileLoader {
    /**
     * Only these stereotypes exist here, without attributes, while MagicDraw's SysML profile
     * defines many more, so lookups of other SysML stereotypes find nothing.
     */
    private static final String[] STEREOTYPES = {"Block", "InterfaceBlock:Block", "ProxyPort", "FlowProperty",
            "ItemFlow", "PartProperty", "Refine", "Allocate", "Trace", "Satisfy", "Requirement", "TestCase",
            "NestedConnectorEnd", "ValueProperty", "Verify"};

    private SysmlProfileLoader() {
    }

    public static Profile load(Project project) {
        Profile profile = ModelObject.create(project, Profile.class);
        profile.setName("SysML");
        Map<String, Stereotype> byName = new HashMap<>();
        for (String entry : STEREOTYPES) {
            String[] parts = entry.split(":");
            Stereotype stereotype = ModelObject.create(project, Stereotype.class);
            stereotype.setName(parts[0]);
            stereotype.setOwner(profile);
            byName.put(parts[0], stereotype);
            if (parts.length > 1) {
                Generalization generalization = ModelObject.create(project, Generalization.class);
                generalization.setGeneral(byName.get(parts[1]));
                generalization.setSpecific(stereotype);
            }
        }
        for (Element element : project.allElementsUnder(profile)) ModelObject.of(element).setEditable(false);
        return profile;
    }
}
