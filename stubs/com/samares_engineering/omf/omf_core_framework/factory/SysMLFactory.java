/* OMF replacement: creates SysML elements under an owner in the open project and applies their stereotype. */
package com.samares_engineering.omf.omf_core_framework.factory;

import com.nomagic.magicdraw.core.Project;
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Type;
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent;
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Trigger;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Pseudostate;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.PseudostateKindEnum;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Transition;
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector;
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port;
import com.nomagic.uml2.impl.ElementsFactory;
import com.nomagic.uml2.impl.ModelObject;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

public class SysMLFactory {
    private static final SysMLFactory INSTANCE = new SysMLFactory();

    public static SysMLFactory getInstance() {
        return INSTANCE;
    }

    public ElementsFactory getMagicDrawFactory() {
        return OMFUtils.getProject().getElementsFactory();
    }

    public com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package createPackage(String name, Element owner) {
        com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package pkg =
                create(owner, com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package.class, null);
        pkg.setName(name);
        return pkg;
    }

    public Class createInterfaceBlock(Element owner) {
        return create(owner, Class.class, "InterfaceBlock");
    }

    public Signal createSignal(Element owner) {
        return create(owner, Signal.class, null);
    }

    public Property createFlowProperty(Class owner) {
        return create(owner, Property.class, "FlowProperty");
    }

    public Port createProxyPort(Class owner) {
        return create(owner, Port.class, "ProxyPort");
    }

    public Class createClass(Element owner) {
        return create(owner, Class.class, null);
    }

    public Property createValueProperty(Class owner) {
        return create(owner, Property.class, "ValueProperty");
    }

    public Property createPartProperty(Class owner, Type type) {
        Property part = create(owner, Property.class, "PartProperty");
        part.setType(type);
        return part;
    }

    public Connector createConnector(Class owner) {
        return create(owner, Connector.class, null);
    }

    public Class createBlock(Element owner) {
        return create(owner, Class.class, "Block");
    }

    public Activity createActivity(Element owner) {
        return create(owner, Activity.class, null);
    }

    public Pseudostate createInitialPseudostate(Region region) {
        Pseudostate initial = create(region, Pseudostate.class, null);
        initial.setKind(PseudostateKindEnum.INITIAL);
        return initial;
    }

    public Transition createTransition(Region region, Vertex source, Vertex target) {
        return createTransition(region, source, target, null);
    }

    public Transition createTransition(Region region, Vertex source, Vertex target, String name) {
        Transition transition = create(region, Transition.class, null);
        transition.setSource(source);
        transition.setTarget(target);
        if (name != null) transition.setName(name);
        return transition;
    }

    /** A trigger on [signal] (its SignalEvent stands in the package around the transition). */
    public Trigger addSignalTrigger(Transition transition, Signal signal) {
        Element pkg = transition;
        while (pkg != null && !(pkg instanceof com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package)) pkg = pkg.getOwner();
        SignalEvent event = create(pkg != null ? pkg : OMFUtils.getProject().getPrimaryModel(), SignalEvent.class, null);
        event.setSignal(signal);
        Trigger trigger = create(transition, Trigger.class, null);
        trigger.setEvent(event);
        return trigger;
    }

    /** A new element of [type] owned by [owner], with the named SysML stereotype applied (none when null). */
    private static <T extends Element> T create(Element owner, java.lang.Class<T> type, String stereotype) {
        Project project = Project.getProject(owner);
        T element = ModelObject.create(project, type);
        element.setOwner(owner);
        if (stereotype != null) StereotypesHelper.addStereotype(element, StereotypesHelper.getStereotype(project, stereotype));
        return element;
    }
}
