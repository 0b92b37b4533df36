/* Host stand-in: the UML metamodel enum PseudostateKindEnum. */
package com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines;

public enum PseudostateKindEnum {
    INITIAL, CHOICE, JUNCTION, FORK, JOIN, SHALLOWHISTORY, DEEPHISTORY, ENTRYPOINT, EXITPOINT, TERMINATE
}
