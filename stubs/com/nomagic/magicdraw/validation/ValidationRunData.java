/* Host stand-in: what one validation run checks: a suite, the elements below which to check, the lowest severity. */
package com.nomagic.magicdraw.validation;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.EnumerationLiteral;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;

import java.util.Collection;

public class ValidationRunData {
    final Package suite;
    final boolean excludeReadOnly;
    final Collection<? extends Element> elements;
    final EnumerationLiteral minSeverity;

    public ValidationRunData(Package suite, boolean excludeReadOnly, Collection<? extends Element> elements,
            EnumerationLiteral minSeverity) {
        this.suite = suite;
        this.excludeReadOnly = excludeReadOnly;
        this.elements = elements;
        this.minSeverity = minSeverity;
    }
}
