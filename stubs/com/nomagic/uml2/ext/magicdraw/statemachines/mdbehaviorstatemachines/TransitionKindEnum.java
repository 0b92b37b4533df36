/* Host stand-in: the UML metamodel enum TransitionKindEnum. */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

public enum TransitionKindEnum {
    EXTERNAL, INTERNAL, LOCAL
}
