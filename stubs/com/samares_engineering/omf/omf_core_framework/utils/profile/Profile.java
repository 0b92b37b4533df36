/* OMF replacement: the SysML stereotypes of the open project, by wrapper. */
package com.samares_engineering.omf.omf_core_framework.utils.profile;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.sysml.util.SysMLProfile.FlowDirectionKindEnum;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

public final class Profile {
    private static final Sysml SYSML = new Sysml();
    private static final SysmlAdditionalStereotypes SYSML_ADDITIONAL = new SysmlAdditionalStereotypes();

    private Profile() {
    }

    public static Sysml _getSysml() {
        return SYSML;
    }

    public static SysmlAdditionalStereotypes _getSysmlAdditionalStereotypes() {
        return SYSML_ADDITIONAL;
    }

    /** The SysML stereotypes. */
    public static final class Sysml {
        public StereotypeWrapper block() {
            return new StereotypeWrapper("Block");
        }

        public StereotypeWrapper interfaceBlock() {
            return new StereotypeWrapper("InterfaceBlock");
        }

        public FlowPropertyWrapper flowProperty() {
            return new FlowPropertyWrapper();
        }

        public StereotypeWrapper proxyPort() {
            return new StereotypeWrapper("ProxyPort");
        }

        public StereotypeWrapper itemFlow() {
            return new StereotypeWrapper("ItemFlow");
        }

        public StereotypeWrapper nestedConnectorEnd() {
            return new StereotypeWrapper("NestedConnectorEnd");
        }
    }

    /** The stereotypes that MagicDraw adds to SysML. */
    public static final class SysmlAdditionalStereotypes {
        public StereotypeWrapper partProperty() {
            return new StereotypeWrapper("PartProperty");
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

        /** Applies the stereotype of the element's project. */
        public void apply(Element element) {
            StereotypesHelper.addStereotype(element, StereotypesHelper.getStereotype(Project.getProject(element), name));
        }
    }

    /** FlowProperty, whose direction is its tagged value "direction". */
    public static final class FlowPropertyWrapper extends StereotypeWrapper {
        FlowPropertyWrapper() {
            super("FlowProperty");
        }

        public FlowDirectionKindEnum getDirection(Property property) {
            return (FlowDirectionKindEnum) StereotypesHelper.getStereotypePropertyFirst(property, getStereotype(), "direction");
        }

        public void setDirection(Property property, FlowDirectionKindEnum direction) {
            StereotypesHelper.setStereotypePropertyValue(property, getStereotype(), "direction", direction);
        }
    }
}
