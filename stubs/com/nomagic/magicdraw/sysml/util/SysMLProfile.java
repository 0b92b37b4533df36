/* Host stand-in: the SysML profile of a project (its Refine / Allocate stereotypes, its flow directions). */
package com.nomagic.magicdraw.sysml.util;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;

public class SysMLProfile {
    private final Project project;

    private SysMLProfile(Project project) {
        this.project = project;
    }

    /** The SysML profile of the element's project. */
    public static SysMLProfile getInstance(BaseElement element) {
        return new SysMLProfile(Project.getProject(element));
    }

    public Stereotype getRefine() {
        return StereotypesHelper.getStereotype(project, "Refine");
    }

    public Stereotype getAllocate() {
        return StereotypesHelper.getStereotype(project, "Allocate");
    }

    /** The direction of a flow property. */
    public enum FlowDirectionKindEnum { IN, OUT, INOUT }
}
