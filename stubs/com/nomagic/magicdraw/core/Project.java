/*
 * Host stand-in: an open project. It holds the model roots (the primary model and the used profiles),
 * the diagrams with their symbols, the active diagram and the journal of the open session.
 */
package com.nomagic.magicdraw.core;

import com.nomagic.magicdraw.uml.BaseElement;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.magicdraw.host.SysmlProfileLoader;
import com.nomagic.magicdraw.host.UsedProfileLoader;
import com.nomagic.uml2.ext.magicdraw.auxiliaryconstructs.mdmodels.Model;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package;
import com.nomagic.uml2.impl.ElementsFactory;
import com.nomagic.uml2.impl.ModelObject;
import com.nomagic.uml2.project.ElementProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Project implements ElementProject {
    private final String name;
    private final Model primaryModel;
    private final List<Package> roots = new ArrayList<>();
    private final Map<Diagram, DiagramPresentationElement> diagrams = new LinkedHashMap<>();
    private DiagramPresentationElement activeDiagram;
    private List<Runnable> journal;
    private final ProjectOptions options = new ProjectOptions();

    public Project(String name) {
        this.name = name;
        primaryModel = ModelObject.create(this, Model.class);
        primaryModel.setName("Model");
        roots.add(primaryModel);
        roots.add(SysmlProfileLoader.load(this));
        roots.addAll(UsedProfileLoader.load(this));
        roots.add(com.nomagic.magicdraw.validation.ValidationSuiteHelper.loadProfile(this));
    }

    public static Project getProject(BaseElement element) {
        if (element instanceof PresentationElement symbol) element = symbol.getDiagramPresentationElement().getDiagram();
        ModelObject object = ModelObject.of(element);
        return object == null ? null : object.getProject();
    }

    public String getName() {
        return name;
    }

    public ProjectOptions getOptions() {
        return options;
    }

    public ElementsFactory getElementsFactory() {
        return new ElementsFactory(this);
    }

    public Model getPrimaryModel() {
        return primaryModel;
    }

    /** The root models (the profiles are no models). */
    public List<Model> getModels() {
        return roots.stream().filter(r -> r instanceof Model).map(r -> (Model) r).toList();
    }

    /** The roots: the primary model, then the profiles the project uses. */
    public List<Package> getRoots() {
        return roots;
    }

    /** Every element under the roots, depth first. */
    public List<Element> allElements() {
        List<Element> all = new ArrayList<>();
        for (Package root : roots) collect(root, all);
        return all;
    }

    /** The element and everything it owns, depth first. */
    public List<Element> allElementsUnder(Element element) {
        List<Element> all = new ArrayList<>();
        collect(element, all);
        return all;
    }

    private static void collect(Element element, List<Element> all) {
        all.add(element);
        for (Element owned : element.getOwnedElement()) collect(owned, all);
    }

    public BaseElement getElementByID(String id) {
        return allElements().stream().filter(e -> e.getID().equals(id)).findFirst().orElse(null);
    }

    public DiagramPresentationElement getDiagram(Diagram diagram) {
        return diagram.getOwner() == null ? null : diagrams.get(diagram);
    }

    public Collection<DiagramPresentationElement> getDiagrams() {
        return diagrams.values().stream().filter(d -> d.getDiagram().getOwner() != null).toList();
    }

    public void addDiagram(DiagramPresentationElement symbol) {
        diagrams.put(symbol.getDiagram(), symbol);
    }

    public DiagramPresentationElement getActiveDiagram() {
        return activeDiagram != null && activeDiagram.getDiagram().getOwner() != null ? activeDiagram : null;
    }

    public void setActiveDiagram(DiagramPresentationElement diagram) {
        activeDiagram = diagram;
    }

    /** Starts (a list) or ends (null) the journal of the open session. */
    public List<Runnable> swapJournal(List<Runnable> journal) {
        List<Runnable> old = this.journal;
        this.journal = journal;
        return old;
    }

    /** Records how to undo a change made in the open session. */
    public void journal(Runnable undo) {
        if (journal != null) journal.add(undo);
    }
}
