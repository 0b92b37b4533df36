/* Host stand-in: applies and looks up stereotypes (an applied stereotype or one that specializes it). */
package com.nomagic.uml2.ext.jmi.helpers;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;

import java.util.List;

public final class StereotypesHelper {
    private StereotypesHelper() {
    }

    public static void addStereotype(Element element, Stereotype stereotype) {
        List<Stereotype> applied = ModelObject.of(element).stereotypes();
        if (applied.contains(stereotype)) return;
        applied.add(stereotype);
        Project.getProject(element).journal(() -> applied.remove(stereotype));
    }

    public static boolean hasStereotypeOrDerived(Element element, Stereotype stereotype) {
        return stereotype != null && element.getAppliedStereotype().stream().anyMatch(s -> specializes(s, stereotype));
    }

    private static boolean specializes(Classifier classifier, Classifier general) {
        return classifier == general || classifier.getGeneral().stream().anyMatch(g -> specializes(g, general));
    }

    public static Stereotype getStereotype(Project project, String name) {
        return project.allElements().stream().filter(e -> e instanceof Stereotype s && name.equals(s.getName()))
                .map(Stereotype.class::cast).findFirst().orElse(null);
    }
}
