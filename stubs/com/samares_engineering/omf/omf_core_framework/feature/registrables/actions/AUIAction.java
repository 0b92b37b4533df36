/*
 * OMF replacement: the base of the plug-in's actions. The name and category come from @MDAction;
 * by default each menu runs actionToPerform inside the session barrier.
 */
package com.samares_engineering.omf.omf_core_framework.feature.registrables.actions;

import com.nomagic.magicdraw.host.HostUi;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.samares_engineering.omf.omf_core_framework.errormanagement2.OMFBarrierExecutor;
import com.samares_engineering.omf.omf_core_framework.feature.OMFFeature;
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

import java.util.List;

public abstract class AUIAction implements UIAction {
    protected OMFFeature feature;
    private final String name;
    private final String category;

    protected AUIAction() {
        MDAction annotation = getClass().getAnnotation(MDAction.class);
        name = annotation.actionName();
        category = annotation.category();
    }

    public String getActionName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setFeature(OMFFeature feature) {
        this.feature = feature;
    }

    public abstract void actionToPerform(List<Element> selectedElements);

    @Override
    public void executeBrowserAction(List<Element> selectedElements) {
        perform(selectedElements);
    }

    @Override
    public void executeDiagramAction(List<Element> selectedElements) {
        perform(selectedElements);
    }

    @Override
    public void executeMenuAction(List<Element> selectedElements) {
        perform(selectedElements);
    }

    private void perform(List<Element> selectedElements) {
        OMFBarrierExecutor.executeInSessionWithinBarrier(() -> {
            actionToPerform(selectedElements);
            return null;
        }, name, feature);
    }

    public boolean isProjectOpened() {
        return OMFUtils.getProject() != null;
    }

    public DiagramPresentationElement getDiagram() {
        return OMFUtils.getActiveDiagram();
    }

    public List<PresentationElement> getDiagramSelectedPresentationElements() {
        return HostUi.selectedSymbols();
    }
}
