/* Host stand-in: the display text of a value specification (an expression's body, a literal's value). */
package com.nomagic.magicdraw.uml;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.LiteralString;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.OpaqueExpression;

public final class RepresentationTextCreator {
    private RepresentationTextCreator() {
    }

    /**
     * Literals other than strings give their name here, not their value as the host shows it.
     */
    public static String getRepresentedText(Element element) {
        if (element instanceof OpaqueExpression expression) return String.join(" ", expression.getBody());
        if (element instanceof LiteralString literal) return literal.getValue();
        return element instanceof NamedElement named ? named.getName() : null;
    }
}
