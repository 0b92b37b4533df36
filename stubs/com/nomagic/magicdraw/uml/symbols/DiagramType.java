/* Host stand-in: the type of a diagram, e.g. "SysML Internal Block Diagram". */
package com.nomagic.magicdraw.uml.symbols;

public class DiagramType {
    private final String type;

    public DiagramType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
