/* OMF replacement: an action a feature adds to the host's menus. */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions;

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;

import java.util.List;

public interface UIAction {
    boolean checkAvailability(List<Element> selectedElements);

    void executeBrowserAction(List<Element> selectedElements);

    void executeDiagramAction(List<Element> selectedElements);

    void executeMenuAction(List<Element> selectedElements);
}
