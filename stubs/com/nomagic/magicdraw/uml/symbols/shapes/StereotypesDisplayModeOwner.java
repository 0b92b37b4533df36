/* Host stand-in: a symbol whose stereotypes display mode can be read and set. */
package com.nomagic.magicdraw.uml.symbols.shapes;

public interface StereotypesDisplayModeOwner {
    int getStereotypesDisplayMode();

    void setStereotypesDisplayMode(int mode);
}
