/* Host stand-in: the UML metamodel enum AggregationKindEnum. */
package com.nomagic.uml2.ext.magicdraw.classes.mdkernel;

public enum AggregationKindEnum {
    NONE, SHARED, COMPOSITE
}
