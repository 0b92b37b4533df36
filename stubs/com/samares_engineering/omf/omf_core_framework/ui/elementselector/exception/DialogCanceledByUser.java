/* OMF replacement: thrown when the user closes a selection dialog without choosing. */
package com.samares_engineering.omf.omf_core_framework.ui.elementselector.exception;

public class DialogCanceledByUser extends Exception {
    public DialogCanceledByUser(String message) {
        super(message);
    }
}
