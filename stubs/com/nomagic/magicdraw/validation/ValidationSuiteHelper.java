/*
 * Host stand-in: the validation suites of a project. The host ships one read-only "Validation
 * Profile": stereotypes «validationSuite» and «validationRule» (tags severity, abbreviation,
 * errorMessage), the SeverityKind enumeration, and the suite "UML Correctness" whose rules the
 * stand-in engine checks on the model (ValidationHelper).
 */
package com.nomagic.magicdraw.validation;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Enumeration;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.EnumerationLiteral;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Profile;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;
import com.nomagic.uml2.impl.ModelObject;

import java.util.List;

public final class ValidationSuiteHelper {
    static final String SUITE = "validationSuite";
    static final String RULE = "validationRule";
    /** Rules of the shipped suite: name, abbreviation, severity, message. */
    private static final String[][] RULES = {
            {"Typed Property", "UML-TYPE", "warning", "The property has no type."},
            {"Named Classifier", "UML-NAME", "info", "The classifier has no name."},
    };

    private final Project project;

    private ValidationSuiteHelper(Project project) {
        this.project = project;
    }

    public static ValidationSuiteHelper getInstance(Project project) {
        return new ValidationSuiteHelper(project);
    }

    /** Every package of the project stereotyped «validationSuite». */
    public List<Package> getValidationSuites() {
        return project.allElements().stream().filter(e -> e instanceof Package && has(e, SUITE))
                .map(Package.class::cast).toList();
    }

    static boolean has(Element element, String stereotype) {
        return element.getAppliedStereotype().stream().anyMatch(s -> stereotype.equals(s.getName()));
    }

    /** The host's validation profile, made once per project. */
    public static Profile loadProfile(Project project) {
        Profile profile = ModelObject.create(project, Profile.class);
        profile.setName("Validation Profile");
        Stereotype suite = stereotype(project, profile, SUITE);
        Stereotype rule = stereotype(project, profile, RULE);
        Enumeration severity = ModelObject.create(project, Enumeration.class);
        severity.setName("SeverityKind");
        severity.setOwner(profile);
        for (String name : List.of("debug", "info", "warning", "error", "fatal")) {
            EnumerationLiteral literal = ModelObject.create(project, EnumerationLiteral.class);
            literal.setName(name);
            literal.setOwner(severity);
        }
        Package correctness = ModelObject.create(project, Package.class);
        correctness.setName("UML Correctness");
        correctness.setOwner(profile);
        StereotypesHelper.addStereotype(correctness, suite);
        for (String[] entry : RULES) {
            Constraint constraint = ModelObject.create(project, Constraint.class);
            constraint.setName(entry[0]);
            constraint.setOwner(correctness);
            StereotypesHelper.addStereotype(constraint, rule);
            StereotypesHelper.setStereotypePropertyValue(constraint, rule, "abbreviation", entry[1]);
            StereotypesHelper.setStereotypePropertyValue(constraint, rule, "severity", severity.getOwnedElement()
                    .stream().filter(l -> entry[2].equals(((EnumerationLiteral) l).getName())).findFirst().orElseThrow());
            StereotypesHelper.setStereotypePropertyValue(constraint, rule, "errorMessage", entry[3]);
        }
        for (Element element : project.allElementsUnder(profile)) ModelObject.of(element).setEditable(false);
        return profile;
    }

    private static Stereotype stereotype(Project project, Profile profile, String name) {
        Stereotype stereotype = ModelObject.create(project, Stereotype.class);
        stereotype.setName(name);
        stereotype.setOwner(profile);
        return stereotype;
    }
}
