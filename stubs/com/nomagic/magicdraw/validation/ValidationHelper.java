/*
 * Host stand-in: runs a validation suite. Each «validationRule» constraint of the suite whose
 * severity is not below the run's lowest severity is checked on the given elements and everything
 * below them; the stand-in knows the checks of the shipped rules by name (a rule it does not know
 * finds nothing). The results also become the project's active results.
 */
package com.nomagic.magicdraw.validation;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.EnumerationLiteral;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

public final class ValidationHelper {
    /** The checks of the shipped rules: true when the element breaks the rule. */
    private static final Map<String, Predicate<Element>> CHECKS = Map.of(
            "Typed Property", e -> e instanceof Property p && p.getType() == null,
            "Named Classifier", e -> e instanceof Classifier c && (c.getName() == null || c.getName().isBlank()));

    private ValidationHelper() {
    }

    public static List<ValidationResult> validate(ValidationRunData data, String title, Object progress) {
        List<ValidationResult> results = new ArrayList<>();
        Set<Element> checked = new LinkedHashSet<>();
        Project project = null;
        for (Element root : data.elements) {
            project = Project.getProject(root);
            checked.add(root);
            checked.addAll(project.allElementsUnder(root));
        }
        for (Element element : data.suite.getOwnedElement()) {
            if (!(element instanceof Constraint rule) || !ValidationSuiteHelper.has(rule, ValidationSuiteHelper.RULE)) continue;
            Stereotype stereotype = rule.getAppliedStereotype().stream()
                    .filter(s -> ValidationSuiteHelper.RULE.equals(s.getName())).findFirst().orElseThrow();
            EnumerationLiteral severity = (EnumerationLiteral) StereotypesHelper.getStereotypePropertyFirst(rule, stereotype, "severity");
            if (below(severity, data.minSeverity)) continue;
            Predicate<Element> check = CHECKS.getOrDefault(rule.getName(), e -> false);
            Object message = StereotypesHelper.getStereotypePropertyFirst(rule, stereotype, "errorMessage");
            for (Element candidate : checked) {
                if (data.excludeReadOnly && !candidate.isEditable()) continue;
                if (check.test(candidate)) {
                    results.add(new ValidationResult(candidate, rule, severity, message == null ? rule.getName() : message.toString()));
                }
            }
        }
        if (project != null) ValidationResultProvider.getInstance(project).keep(data.suite, results);
        return results;
    }

    /** Severity literals are ordered as in SeverityKind (debug ... fatal). */
    private static boolean below(EnumerationLiteral severity, EnumerationLiteral min) {
        if (severity == null || min == null) return false;
        List<Element> order = new ArrayList<>(severity.getOwner().getOwnedElement());
        return order.indexOf(severity) < order.indexOf(min);
    }
}
