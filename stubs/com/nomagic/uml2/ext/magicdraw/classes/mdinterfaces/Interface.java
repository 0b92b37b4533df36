/* Host stand-in: the UML metamodel interface Interface (com.nomagic.uml2.impl.ModelObject implements it). */
package com.nomagic.uml2.ext.magicdraw.classes.mdinterfaces;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier;

public interface Interface extends Classifier {
}
