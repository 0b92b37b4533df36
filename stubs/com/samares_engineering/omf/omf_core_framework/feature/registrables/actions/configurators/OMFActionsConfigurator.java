/* OMF replacement: puts actions into one of the host's menus (on run: check availability, then execute). */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.configurators;

import com.nomagic.magicdraw.host.HostUi;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.UIAction;

public abstract class OMFActionsConfigurator {
    private final String menu;

    protected OMFActionsConfigurator(String menu) {
        this.menu = menu;
    }

    public void addAction(UIAction action) {
        AUIAction named = (AUIAction) action;
        HostUi.add(menu, new HostUi.HostAction(named.getActionName(), named.getCategory(), action::checkAvailability,
                selection -> {
                    switch (menu) {
                        case "browser" -> action.executeBrowserAction(selection);
                        case "diagram" -> action.executeDiagramAction(selection);
                        default -> action.executeMenuAction(selection);
                    }
                }));
    }

    public void removeAction(UIAction action) {
        HostUi.remove(menu, ((AUIAction) action).getActionName());
    }
}
