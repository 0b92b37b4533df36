/* Host stand-in: the documentation of an element, kept as an owned Comment that annotates it. */
package com.nomagic.uml2.ext.jmi.helpers;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Comment;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

public final class ModelHelper {
    private ModelHelper() {
    }

    public static String getComment(Element element) {
        Comment documentation = documentation(element);
        return documentation == null ? null : documentation.getBody();
    }

    public static void setComment(Element element, String text) {
        Comment documentation = documentation(element);
        if (documentation == null) {
            documentation = Project.getProject(element).getElementsFactory().createCommentInstance();
            documentation.getAnnotatedElement().add(element);
            documentation.setOwner(element);
        }
        documentation.setBody(text);
    }

    private static Comment documentation(Element element) {
        return element.getOwnedComment().stream().filter(c -> c.getAnnotatedElement().contains(element))
                .findFirst().orElse(null);
    }
}
