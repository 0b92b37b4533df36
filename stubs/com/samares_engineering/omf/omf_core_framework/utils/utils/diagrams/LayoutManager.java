/*
 * OMF replacement: quick layout. The given shapes (ports and paths excepted) are placed in a grid
 * inside their parent symbol, each moved with the symbols it holds; a parent grows to hold them.
 */
package com.samares_engineering.omf.omf_core_framework.utils.utils.diagrams;

import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager;
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement;
import com.nomagic.magicdraw.uml.symbols.PresentationElement;
import com.nomagic.magicdraw.uml.symbols.shapes.PortView;
import com.nomagic.magicdraw.uml.symbols.shapes.ShapeElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayoutManager {
    private static final int GAP = 40;
    private final DiagramPresentationElement diagram;
    private final List<PresentationElement> displayed = new ArrayList<>();

    public LayoutManager(DiagramPresentationElement diagram) {
        this.diagram = diagram;
    }

    public List<PresentationElement> getAllDisplayedElements() {
        return displayed;
    }

    public void applyQuickLayout(List<PresentationElement> elements) {
        Map<PresentationElement, List<ShapeElement>> byParent = new LinkedHashMap<>();
        for (PresentationElement element : elements) {
            if (element instanceof ShapeElement shape && !(shape instanceof PortView) && shape.getParent() != null
                    && shape.getDiagramPresentationElement() == diagram) {
                List<ShapeElement> siblings = byParent.computeIfAbsent(shape.getParent(), p -> new ArrayList<>());
                if (!siblings.contains(shape)) siblings.add(shape);
            }
        }
        // The innermost parents first, so that a parent is sized before it is placed itself.
        List<PresentationElement> parents = new ArrayList<>(byParent.keySet());
        parents.sort(Comparator.comparingInt(LayoutManager::depth).reversed());
        for (PresentationElement parent : parents) grid(parent, byParent.get(parent));
    }

    private void grid(PresentationElement parent, List<ShapeElement> shapes) {
        int columns = (int) Math.ceil(Math.sqrt(shapes.size()));
        int cellWidth = shapes.stream().mapToInt(s -> s.getBounds().width).max().orElse(0) + GAP;
        int cellHeight = shapes.stream().mapToInt(s -> s.getBounds().height).max().orElse(0) + GAP;
        Rectangle area = parent.getBounds();
        for (int i = 0; i < shapes.size(); i++) {
            Rectangle bounds = shapes.get(i).getBounds();
            move(shapes.get(i), area.x + GAP + (i % columns) * cellWidth - bounds.x,
                    area.y + GAP + (i / columns) * cellHeight - bounds.y);
        }
        if (parent instanceof ShapeElement shape) {
            int rows = (shapes.size() + columns - 1) / columns;
            Rectangle grown = area.union(new Rectangle(area.x, area.y, GAP + columns * cellWidth, GAP + rows * cellHeight));
            PresentationElementsManager.getInstance().reshapeShapeElement(shape, grown);
        }
    }

    /** Moves a symbol and the symbols it holds. */
    private static void move(PresentationElement symbol, int dx, int dy) {
        if (symbol instanceof ShapeElement shape) {
            Rectangle bounds = shape.getBounds();
            bounds.translate(dx, dy);
            PresentationElementsManager.getInstance().reshapeShapeElement(shape, bounds);
        }
        for (PresentationElement child : symbol.getPresentationElements()) move(child, dx, dy);
    }

    private static int depth(PresentationElement symbol) {
        int depth = 0;
        for (PresentationElement p = symbol.getParent(); p != null; p = p.getParent()) depth++;
        return depth;
    }
}
