/*
 * Provides a diagram action for SysML internal block diagrams that hides the name and shows the
 * type on the symbols of the selected ports. It is offered only when a project is open, every
 * selected element is a Port, and the active diagram has the IBD type. When run, it collects the
 * matching PortView symbols from the selected symbols, or from the whole diagram if no symbol is
 * selected. It then sets both display flags on each symbol and reports the count, or a warning, to
 * the UI console.
 */
package com.dralelia.mbseShepherd.features.porttypelabel.actions

import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.shapes.PortView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.AUIAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DeactivateListener
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.DiagramAction
import com.samares_engineering.omf.omf_core_framework.feature.registrables.actions.annotations.MDAction
import java.util.Collections
import java.util.IdentityHashMap

/**
 * IBD port symbols: turn each PortView's visible *name* off and its *type* on.
 */
@MDAction(actionName = "Show Port Type Only", category = "MBSE Shepherd")
@DiagramAction
@DeactivateListener
class ShowPortTypeOnlyAction : AUIAction() {

  override fun checkAvailability(selectedElements: List<Element>): Boolean {
    if (!isProjectOpened() || selectedElements.isEmpty()) return false
    if (!selectedElements.all { it is Port }) return false
    // Without an active diagram there is no type to test, so the action stays unavailable.
    val diagram = getDiagram() ?: return false
    return diagram.diagramType?.type == "SysML Internal Block Diagram"
  }

  override fun actionToPerform(selectedElements: List<Element>) {
    // Using a set removes duplicate ports and gives the lookup that portViews runs against each
    // symbol.
    val ports = selectedElements.filterIsInstance<Port>().toSet()
    if (ports.isEmpty()) return

    // Walk the selected symbols; with no symbol selected, walk the active diagram instead.
    val selected = getDiagramSelectedPresentationElements().orEmpty().ifEmpty { listOfNotNull(getDiagram()) }
    val views = portViews(selected, ports)
    // If the ports exist only in the model and have no symbol here, nothing is changed and only
    // this warning is shown.
    if (views.isEmpty()) {
      OMFLogger.warnToUIConsole("[Port Type] Selected port(s) have no symbol on the active IBD.")
      return
    }
    for (view in views) {
      view.setShowName(false)
      view.setShowType(true)
    }
    OMFLogger.infoToUIConsole("[Port Type] ${views.size} port symbol(s): name hidden, type kept.")
  }

  /**
   * Every PortView that symbolizes one of [ports], found under [selected].
   */
  private fun portViews(
      selected: List<PresentationElement>,
      ports: Set<Port>,
  ): List<PortView> {
    // Membership is by identity, so a PortView reached both as a selected symbol and through a
    // diagram walk is added only once.
    val seen = Collections.newSetFromMap(IdentityHashMap<PortView, Boolean>())
    val out = mutableListOf<PortView>()

    fun visit(symbol: PresentationElement, descend: Boolean) {
      val view = portViewOf(symbol)
      // The match goes through the enclosing PortView, so selecting a child or label of a port
      // symbol still counts that port.
      if (view != null && view.element in ports && seen.add(view)) out += view
      // Only a selected diagram is walked down into; once inside, every nested symbol is visited.
      if (descend) symbol.presentationElements.forEach { visit(it, descend = true) }
    }

    // A selected symbol that is not a diagram is checked only against itself and its PortView
    // ancestors, and its children are never searched.
    for (root in selected) visit(root, descend = root is DiagramPresentationElement)
    return out
  }

  // The nearest PortView at or above the given symbol.
  private fun portViewOf(start: PresentationElement): PortView? {
    var current: PresentationElement? = start
    while (current != null) {
      if (current is PortView) return current
      // Climbs the parent chain until it reaches a PortView or the top, and null means the symbol
      // is not inside any port symbol.
      current = current.parent
    }
    return null
  }
}
