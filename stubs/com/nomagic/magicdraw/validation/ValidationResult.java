/* Host stand-in: one finding of a validation rule on an element. */
package com.nomagic.magicdraw.validation;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Constraint;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.EnumerationLiteral;

public class ValidationResult {
    private final Element element;
    private final Constraint rule;
    private final EnumerationLiteral severity;
    private final String errorMessage;

    ValidationResult(Element element, Constraint rule, EnumerationLiteral severity, String errorMessage) {
        this.element = element;
        this.rule = rule;
        this.severity = severity;
        this.errorMessage = errorMessage;
    }

    public Element getElement() {
        return element;
    }

    public Constraint getRule() {
        return rule;
    }

    public EnumerationLiteral getSeverity() {
        return severity;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
