/* Host stand-in: the second Package type of the UML metamodel (type tests only). */
package com.nomagic.uml2.ext.magicdraw.packages;

public interface Package {
}
