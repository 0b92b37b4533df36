/* Host stand-in: the window that owns the plug-in's dialogs (none: dialogs stand on their own). */
package com.nomagic.magicdraw.ui.dialogs;

import java.awt.Frame;
import java.awt.Window;

public class MDDialogParentProvider {
    private static final MDDialogParentProvider INSTANCE = new MDDialogParentProvider();

    public static MDDialogParentProvider getProvider() {
        return INSTANCE;
    }

    public Window getDialogOwner() {
        return null;
    }

    public Frame getDialogParent() {
        return null;
    }
}
