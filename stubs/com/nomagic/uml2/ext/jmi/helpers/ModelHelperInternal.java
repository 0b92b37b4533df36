/* Host stand-in: makes an image from files (the first one that can be read). */
package com.nomagic.uml2.ext.jmi.helpers;

import com.nomagic.uml2.impl.ElementsFactory;

import javax.swing.ImageIcon;
import java.io.File;
import java.util.List;

public final class ModelHelperInternal {
    private ModelHelperInternal() {
    }

    public static ImageIcon createImage(ElementsFactory factory, List<File> files) {
        return files.isEmpty() ? null : new ImageIcon(files.get(0).getPath());
    }
}
