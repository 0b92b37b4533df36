/* OMF replacement: the SysML stereotypes of the open project, by wrapper. */
package com.samares_engineering.omf.omf_core_framework.utils.profile;

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

public final class Profile {
    private static final Sysml SYSML = new Sysml();

    private Profile() {
    }

    public static Sysml _getSysml() {
        return SYSML;
    }

    /** The SysML stereotypes. */
    public static final class Sysml {
        public StereotypeWrapper block() {
            return new StereotypeWrapper("Block");
        }

        public StereotypeWrapper interfaceBlock() {
            return new StereotypeWrapper("InterfaceBlock");
        }
    }

    /** One stereotype, looked up by name in the open project. */
    public static class StereotypeWrapper {
        private final String name;

        StereotypeWrapper(String name) {
            this.name = name;
        }

        public Stereotype getStereotype() {
            return StereotypesHelper.getStereotype(OMFUtils.getProject(), name);
        }

        public boolean is(Element element) {
            return StereotypesHelper.hasStereotypeOrDerived(element, getStereotype());
        }
    }
}
