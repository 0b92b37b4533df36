/* Host stand-in: a property holding a colour. */
package com.nomagic.magicdraw.properties;

import java.awt.Color;

public class ColorProperty extends Property {
    public ColorProperty(String id, Color value) {
        super(id, value);
    }
}
