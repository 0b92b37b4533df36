/*
 * Shows a scenario run as a Swing tree: each system, under it its state machine's regions, and
 * under those its nested states. rebuild resolves each system's block by following its dotted
 * property path from the scenario context, finds the block's state machine and fills the tree
 * model. show picks the step whose snapshot is displayed and stores it in shown. The renderer
 * reads shown and the run's visited states each time it paints. So changing the step only needs a
 * repaint, not a rebuild. A double-click and the two buttons act on the selected row.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.core.Application
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Region
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.StateMachine
import com.samares_engineering.omf.omf_core_framework.utils.ElementAction

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTree
import javax.swing.SwingConstants
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel

/**
 * Navigateur « systèmes » du scénario, en arbre : chaque système du
 * périmètre, et au-dessous l'arbre de sa STM avec chaque état.
 *
 * Une STM peut avoir plusieurs régions parallèles : elles sont affichées comme
 * des sous-nœuds, et les états imbriqués dans des sous-arbres dépliables.
 *
 * L'icône de chaque état distingue l'état actif à l'étape affichée, un état
 * déjà atteint et un état jamais atteint. Un double-clic (ou le bouton dédié)
 * sélectionne l'élément dans l'explorateur de modèle ; le bouton « Ouvrir la STM »
 * ouvre la STM du système dans l'éditeur.
 */
class ScenarioSystemsView(private val run: ScenarioRun) : JPanel(BorderLayout()) {

    /**
     * User object of a system row. block and machine are null when the context or the path did not
     * resolve. The renderer counts coverage over stateNames, and an empty list is shown as "pas de
     * STM".
     */
    class SystemNode(
        val system: SystemDefinition,
        val block: Class?,
        val machine: StateMachine?,
        /** Noms des états de la STM (toutes régions imbriquées incluses). */
        val stateNames: List<String>,
    )

    /**
     * Created only when a machine or a composite state has more than one region.
     */
    class RegionNode(val name: String)

    /**
     * path is the owning system's path, not a path to the state. It is the key into shown and into
     * visitedStates.
     */
    class StateNode(val path: String, val state: State)

    /**
     * Hidden by isRootVisible = false, so systems appear as top-level rows.
     */
    private val root = DefaultMutableTreeNode("systèmes")
    private val tree = JTree(DefaultTreeModel(root))
    private val caption = JLabel()
    /**
     * System path to the active state names at the displayed step. It stays empty until show runs,
     * so every state first paints as not active.
     */
    private var shown: Map<String, List<String>> = emptyMap()
    private var shownLabel: String = ""

    init {
        background = ScenarioTheme.card

        tree.isRootVisible = false
        tree.showsRootHandles = true
        tree.rowHeight = 22
        tree.background = ScenarioTheme.card
        tree.border = BorderFactory.createEmptyBorder(6, 6, 6, 6)
        tree.cellRenderer = Renderer()
        // Only a double-click acts; single clicks just change the tree selection.
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (event.clickCount == 2) selectInBrowser()
            }
        })

        caption.border = BorderFactory.createEmptyBorder(8, 10, 6, 10)
        caption.foreground = ScenarioTheme.muted

        val legend = JPanel(FlowLayout(FlowLayout.LEFT, 10, 2)).apply {
            isOpaque = false
            add(legendLabel(ScenarioTheme.StateIcon(active = true, visited = true), "actif"))
            add(legendLabel(ScenarioTheme.StateIcon(active = false, visited = true), "atteint"))
            add(legendLabel(ScenarioTheme.StateIcon(active = false, visited = false), "jamais atteint"))
        }
        add(JPanel(BorderLayout()).apply {
            isOpaque = false
            add(caption, BorderLayout.NORTH)
            add(legend, BorderLayout.SOUTH)
        }, BorderLayout.NORTH)

        val actions = JPanel(FlowLayout(FlowLayout.LEFT, 6, 6)).apply {
            isOpaque = false
            add(JButton("Sélectionner dans l'arbre").apply { addActionListener { selectInBrowser() } })
            add(JButton("Ouvrir la STM").apply { addActionListener { openMachine() } })
        }

        add(JScrollPane(tree).apply {
            border = BorderFactory.createMatteBorder(1, 0, 1, 0, ScenarioTheme.line)
        }, BorderLayout.CENTER)
        add(actions, BorderLayout.SOUTH)

        // The caption stays blank here because shownLabel is empty until show is called.
        rebuild()
    }

    private fun legendLabel(icon: Icon, text: String) = JLabel(text, icon, SwingConstants.LEFT).apply {
        foreground = ScenarioTheme.muted
        iconTextGap = 5
    }

    companion object {
        /**
         * & is replaced first so the entities added by the later replacements are not escaped
         * again; "a<b" becomes "a&lt;b". This is needed because rows are rendered as HTML.
         */
        fun esc(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /** Bloc typant la propriété désignée par le chemin pointé, depuis le contexte. */
        fun typeAt(context: Class, path: String): Class? {
            // "<root>" means the system is the context block itself.
            if (path == "<root>") return context
            var current: Class? = context
            // For "a.b", finds attribute a on the context, takes its type if it is a Class, then
            // looks up b on that type. A missing attribute or a non-Class type makes current null,
            // and the ?. chain keeps it null to the end.
            for (name in path.split(".")) {
                val property = current?.ownedAttribute?.firstOrNull { it.name == name }
                current = property?.type as? Class
            }
            return current
        }

        /** Comportement (classifier) de la STM d'un bloc, avec repli sur les comportements possédés. */
        fun stateMachine(block: Class): StateMachine? =
            block.classifierBehavior as? StateMachine
                ?: block.ownedBehavior.filterIsInstance<StateMachine>().firstOrNull()
    }

    //  ─── Construction ───────────────────────────────────────────────────────────

    /** Reconstruit l'arbre : systèmes → régions → états imbriqués. */
    fun rebuild() {
        // Clearing first lets rebuild be called again without duplicating rows.
        root.removeAllChildren()
        // If the context cannot be resolved, every system still gets a row, with no block, machine
        // or states.
        val context = runCatching { ScenarioPlayer.resolveContext(run.definition) }.getOrNull()

        for (system in run.definition.systems) {
            val block = context?.let { typeAt(it, system.path) }
            val machine = block?.let { stateMachine(it) }
            // Names of all states, nested ones included, with unnamed states turned into "".
            val states = machine?.region?.let { regions -> allStates(regions).map { it.name ?: "" } } ?: emptyList()
            val systemNode = DefaultMutableTreeNode(SystemNode(system, block, machine, states))
            machine?.let { addRegions(systemNode, system.path, it.region) }
            root.add(systemNode)
        }
        (tree.model as DefaultTreeModel).reload()
        var row = 0
        // Expanding a row adds its children as new rows, so the growing rowCount lets this loop
        // reach nested levels. The 2000 cap bounds the loop.
        while (row < 2000 && row < tree.rowCount) { tree.expandRow(row); row++ }
        refresh()
    }

    /** Rajoute les régions d'une STM : une région seule est pliée, plusieurs sont distinguées. */
    private fun addRegions(systemNode: DefaultMutableTreeNode, path: String, regions: Collection<Region>) {
        for (region in regions) {
            // With a single region, states hang directly under the system or composite state, with
            // no region row.
            val parent = if (regions.size > 1) {
                DefaultMutableTreeNode(RegionNode(region.name ?: "region")).also { systemNode.add(it) }
            } else systemNode
            region.subvertex.filterIsInstance<State>().forEach { state ->
                val stateNode = DefaultMutableTreeNode(StateNode(path, state))
                parent.add(stateNode)
                // A composite state's own regions are added beneath it, following the same
                // single-or-many rule.
                if (state.region.isNotEmpty()) addRegions(stateNode, path, state.region)
            }
        }
    }

    /** Tous les états d'une STM, récursion dans les régions imbriquées comprise. */
    private fun allStates(regions: Collection<Region>): List<State> =
        regions.flatMap { region ->
            region.subvertex.filterIsInstance<State>().flatMap { state ->
                listOf(state).plus(allStates(state.region))
            }
        }

    /** Affiche l'état des systèmes à l'étape donnée (ou la dernière si null). */
    fun show(step: StepRun?) {
        // This looks at the steps up to the given one, or the whole run when step is null. A step
        // with an empty snapshot therefore falls back to the last earlier step that has a snapshot.
        val upTo = step?.let { run.steps.indexOf(it) }?.takeIf { it >= 0 } ?: run.steps.lastIndex
        val previous = run.steps.take(upTo + 1).lastOrNull { it.snapshot.isNotEmpty() }
        val target = step?.takeIf { it.snapshot.isNotEmpty() } ?: previous
        // When no step has a snapshot, the initial states are shown.
        shown = target?.snapshot ?: run.initial
        shownLabel = when {
            target != null -> "États après l'étape ${target.index} · ${target.definition.signal}"
            run.initial.isNotEmpty() -> "États initiaux"
            else -> "Scénario non joué : les états atteints s'afficheront ici"
        }
        refresh()
    }

    /**
     * Only updates the caption and repaints. Icons and colours are recomputed by the renderer from
     * shown.
     */
    fun refresh() {
        caption.text = shownLabel
        tree.repaint()
    }

    /** Élément de modèle porté par la ligne sélectionnée. */
    private fun selectedElement(): Element? =
        when (val user = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode)?.userObject) {
            is StateNode -> user.state
            is SystemNode -> user.block
            else -> null
        }

    private fun selectInBrowser() {
        selectedElement()?.let { ElementAction(it).selectInBrowser() }
    }

    /** Ouvre la STM du système sous la sélection (ou la sélectionne dans l'explorateur si elle n'a pas de diagramme). */
    private fun openMachine() {
        // Works from any row under a system. The sequence starts at the selected node itself and
        // walks up through its parents.
        val user = (tree.lastSelectedPathComponent as? DefaultMutableTreeNode) ?: return
        // Remonte jusqu'au nœud système qui porte la STM.
        val system = generateSequence(user) { it.parent as? DefaultMutableTreeNode }
            .mapNotNull { it.userObject as? SystemNode }
            .firstOrNull() ?: return
        val machine = system.machine ?: return
        // Nothing happens when no project is open.
        val project = Application.getInstance().project ?: return
        // Only the machine's first owned diagram is opened.
        val diagram = machine.getOwnedDiagram().firstOrNull()
        if (diagram != null) {
            project.getDiagram(diagram)?.open()
        } else {
            ElementAction(machine).selectInBrowser()
        }
    }

    //  ─── Rendu de l'arbre ───────────────────────────────────────────────────────

    private inner class Renderer : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean,
        ): Component {
            // The super call sets the default text, icon and selection colours; the branches below
            // then override them.
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
            // The renderer is a single label reused for every cell, so these values are set again
            // on each call.
            backgroundNonSelectionColor = ScenarioTheme.card
            textNonSelectionColor = ScenarioTheme.foreground
            iconTextGap = 6

            val user = (value as? DefaultMutableTreeNode)?.userObject
            when (user) {
                is SystemNode -> {
                    // Counts each entry of stateNames found among the visited names. With 4 states
                    // of which 3 were visited, the row reads "3 / 4 états atteints".
                    val visited = run.visitedStates(user.system.path)
                    val reached = user.stateNames.count { it in visited }
                    // Falls back to the declared system type, then to "?", when no block was
                    // resolved.
                    val type = user.block?.name ?: user.system.type ?: "?"
                    val coverage = if (user.stateNames.isEmpty()) "pas de STM"
                    else "$reached / ${user.stateNames.size} états atteints"
                    text = "<html><b>${esc(user.system.label)}</b>" +
                            " <font color='${ScenarioTheme.hex(ScenarioTheme.muted)}'>&nbsp;${esc(user.system.path)}" +
                            " : ${esc(type)} &nbsp;·&nbsp; $coverage</font></html>"
                    icon = SystemIcon
                    // System rows are drawn one point larger than the tree font.
                    font = tree.font.deriveFont(Font.PLAIN, tree.font.size2D + 1f)
                }
                is RegionNode -> {
                    text = "<html><i><font color='${ScenarioTheme.hex(ScenarioTheme.muted)}'>" +
                            "région ${esc(user.name)}</font></i></html>"
                    icon = null
                    font = tree.font
                }
                is StateNode -> {
                    val state = user.state.name ?: ""
                    // States are matched by name, so states with the same name in different
                    // regions share their status.
                    val active = shown[user.path]?.contains(state) == true
                    // An active state always counts as visited, even if visitedStates does not
                    // list it.
                    val visited = active || run.visitedStates(user.path).contains(state)
                    icon = ScenarioTheme.StateIcon(active, visited)
                    text = state
                    font = tree.font.deriveFont(if (active) Font.BOLD else Font.PLAIN)
                    // When the row is selected, the foreground colour set by the super call is
                    // kept.
                    if (!selected) {
                        foreground = when {
                            active -> ScenarioTheme.running
                            visited -> ScenarioTheme.foreground
                            else -> ScenarioTheme.muted
                        }
                    }
                }
                else -> icon = null
            }
            return this
        }
    }

    /** Petite icône de « boîte » pour les nœuds système. */
    private object SystemIcon : Icon {
        /**
         * A 14×14 rounded box with two white bars, drawn in the accent colour.
         */
        override fun getIconWidth() = 14
        override fun getIconHeight() = 14
        override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
            // Painting uses a copy of the Graphics, disposed at the end, so colour and
            // antialiasing changes do not carry over to the caller.
            val g2 = ScenarioTheme.antialias(g.create())
            g2.color = ScenarioTheme.accent
            g2.fillRoundRect(x, y + 1, 14, 12, 4, 4)
            g2.color = Color.WHITE
            g2.fillRect(x + 3, y + 4, 8, 2)
            g2.fillRect(x + 3, y + 8, 5, 2)
            g2.dispose()
        }
    }
}
