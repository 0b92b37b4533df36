/* Host stand-in: the base of model elements and symbols. */
package com.nomagic.magicdraw.uml;

public interface BaseElement {
    String getID();

    String getHumanName();
}
