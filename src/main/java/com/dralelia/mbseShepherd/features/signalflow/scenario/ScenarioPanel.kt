/*
 * Panel text helpers: pixel-width ellipsizing for labels and whole-second duration formatting.
 *
 * Keeps one modeless Swing dialog that lists open scenario files in a sidebar and shows each one's
 * ScenarioView in a CardLayout, keyed by the view's canonical file path. The dialog is built
 * lazily the first time any public entry point runs. On that first build it reopens the paths
 * saved in a text file under the user's home. Opening or closing a tab keeps the list model and
 * the card panel in step and rewrites that file. Run-state changes come back through changed(),
 * which redraws the sidebar and recomputes the scoreboard, and snapshot() paints the whole window
 * into a PNG.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale

import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.filechooser.FileNameExtensionFilter

/** Ellipsize `text` to `width` pixels in the metrics' font. */
fun ellipsize(text: String, fm: FontMetrics, width: Int): String {
    if (fm.stringWidth(text) <= width) return text
    var end = text.length
    // The loop trims one character at a time and stops at one character, so very narrow widths can
    // still overflow.
    while (end > 1 && fm.stringWidth(text.substring(0, end) + "…") > width) end--
    return text.substring(0, end) + "…"
}

/** Milliseconds as whole seconds in the French locale, e.g. "323 s". */
internal fun seconds(millis: Long) = "%.0f s".format(Locale.FRANCE, millis / 1000.0)

/**
 * The scenario panel: one non-modal dialog holding every open scenario, each in its own
 * [ScenarioView], listed in a sidebar.
 */
object ScenarioPanel {

    /**
     * Null until ensureDialog builds the window; afterwards it is reused for every later call.
     */
    private var dialog: JDialog? = null

    /**
     * Sidebar model; every element is also added to center as a card named by its file path, and
     * add and remove always touch both.
     */
    private val model = DefaultListModel<ScenarioView>()
    internal val list = JList(model)
    private val cards = CardLayout()
    private val center = JPanel(cards)
    /**
     * Holds one tab path per line, in sidebar order, so the open tabs survive a restart.
     */
    private val memory =
        File(System.getProperty("user.home"), ".mbseShepherd/scenario-panel.txt")
    /**
     * Scoreboard footer of the sidebar; its text is set only by changed().
     */
    private val suite = JLabel()

    /** Shows the panel, creating it on first use. */
    fun show() {
        val d = ensureDialog()
        d.isVisible = true
        d.toFront()
    }

    /**
     * Opens [file] in the panel (or focuses its existing tab) and shows the window.
     *
     * @return the tab for [file].
     */
    fun open(file: File): ScenarioView {
        ensureDialog()
        // Tabs are matched on the canonical file, so two spellings of the same path focus one tab
        // instead of opening a duplicate.
        val canonical = file.canonicalFile
        val view = views().firstOrNull { it.file == canonical } ?: ScenarioView(canonical).also {
            model.addElement(it)
            center.add(it, it.file.path)
            remember()
        }
        show()
        // Selecting the view fires the sidebar's selection listener, which flips to its card and
        // calls shown().
        list.setSelectedValue(view, true)
        return view
    }

    /**
     * The tab for [file], or the selected tab when that file is not open (or is null).
     */
    fun tabFor(file: File?): ScenarioView? {
        // A null or unopened file falls back to the sidebar selection, which itself is null when
        // nothing is selected.
        val canonical = file?.canonicalFile
        val found = canonical?.let { c -> views().firstOrNull { it.file == c } }
        return found ?: list.selectedValue
    }

    /** Every open tab, in sidebar order. */
    fun tabs(): List<ScenarioView> = views()

    private fun views(): List<ScenarioView> =
        (0 until model.size()).map { model.getElementAt(it) }

    /**
     * Writes a PNG of the whole panel -- sidebar, tab header and the trace/sequence views --
     * with the tab for [file] selected.
     *
     * @param side the side of the tab to show before capturing.
     */
    fun snapshot(file: File?, target: File, side: String?): File {
        // Building the dialog first reopens the tabs saved at the last start. The lookup fails
        // only when no tab matches and nothing is selected, which includes the case where no
        // scenario is open.
        val window = ensureDialog()
        val view = tabFor(file)
            ?: throw IllegalStateException("no scenario open")
        show()
        list.setSelectedValue(view, true)
        view.showSide(side)
        // Lays the window out after the tab and side switch, so the root pane's size and children
        // are current before painting.
        window.validate()

        val root = window.rootPane
        val image = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        // Paints the root pane and all its children into the image rather than copying the screen.
        root.printAll(g)
        g.dispose()

        // Using absoluteFile gives a bare file name the working directory as its parent, so the
        // directory can still be created.
        target.absoluteFile.parentFile?.mkdirs()
        ImageIO.write(image, "png", target)
        return target
    }

    /** Repaints the sidebar and refreshes the suite scoreboard after any run state change. */
    internal fun changed() {
        list.repaint()

        // Counts cover all tabs; a failure is counted only among runs whose status is done. For
        // example, 5 runs with 2 passed, 1 failed and 2 not done give "2/5 réussis · 2 non joués ·
        // 1 en échec". With no tabs the label is blank.
        val runs = views().map { it.run }
        val played = runs.filter { it.status.done }
        val failures = played.count { it.status == RunStatus.FAIL }
        val scoreboard = if (runs.isEmpty()) "" else buildString {
            append("<html><b>").append(played.count { it.status == RunStatus.PASS })
            append("/").append(runs.size).append("</b> réussis")
            if (runs.size > played.size) {
                append(" · ").append(runs.size - played.size).append(" non joués")
            }
            if (played.any { it.status == RunStatus.FAIL }) {
                append(" · <font color='")
                append(ScenarioTheme.hex(ScenarioTheme.fail))
                append("'>").append(failures).append(" en échec</font>")
            }
            append("</html>")
        }
        suite.text = scoreboard
    }

    private fun ensureDialog(): JDialog {
        dialog?.let { return it }

        val owner = MDDialogParentProvider.getProvider().dialogOwner
        val d = JDialog(owner, "Scénarios de simulation", Dialog.ModalityType.MODELESS)

        list.selectionMode = ListSelectionModel.SINGLE_SELECTION
        list.cellRenderer = SidebarRenderer()
        list.background = ScenarioTheme.background
        list.fixedCellHeight = 46
        // Intermediate selection events are skipped, so the card switches and shown() runs once
        // per selection.
        list.addListSelectionListener { e ->
            if (e.valueIsAdjusting) return@addListSelectionListener
            list.selectedValue?.let {
                cards.show(center, it.file.path)
                it.shown()
            } ?: cards.show(center, EMPTY)
        }
        list.addMouseListener(object : MouseAdapter() {
            // Both press and release are checked because platforms differ on which event is the
            // popup trigger.
            override fun mousePressed(e: MouseEvent) = popup(e)
            override fun mouseReleased(e: MouseEvent) = popup(e)

            private fun popup(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val row = list.locationToIndex(e.point)
                if (row < 0) return
                // The row under the pointer is selected first, so the menu acts on that row and
                // not on the previous selection.
                list.selectedIndex = row
                val view = list.selectedValue
                JPopupMenu().apply {
                    add(JMenuItem("Jouer").apply { addActionListener { view.play() } })
                    add(JMenuItem("Fermer").apply {
                        // Closing is disabled while that scenario runs, matching the guard in
                        // close().
                        isEnabled = view.run.status != RunStatus.RUNNING
                        addActionListener { close(view) }
                    })
                }.show(list, e.x, e.y)
            }
        })

        // Sidebar header: the "SCÉNARIOS" label on the left, open / play-all actions on the right.
        val sideHeader = JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(10, 12, 6, 6)
            add(JLabel("SCÉNARIOS").apply {
                foreground = ScenarioTheme.muted
                font = font.deriveFont(Font.BOLD, font.size2D - 1f)
            }, BorderLayout.WEST)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 2, 0)).apply {
                isOpaque = false
                add(FlatButton(Glyph.PLUS, label = null, tooltip = "Ouvrir un scénario…") { choose() })
                add(FlatButton(
                    Glyph.PLAY_ALL,
                    label = null,
                    tooltip = "Jouer tous les scénarios, l'un après l'autre"
                ) {
                    // Calls play() on each tab in sidebar order.
                    views().forEach { it.play() }
                })
            }, BorderLayout.EAST)
        }
        val side = JPanel(BorderLayout()).apply {
            background = ScenarioTheme.background
            border = BorderFactory.createMatteBorder(0, 0, 0, 1, ScenarioTheme.line)
            preferredSize = Dimension(250, 100)
            add(sideHeader, BorderLayout.NORTH)
            add(JScrollPane(list).apply { border = BorderFactory.createEmptyBorder() }, BorderLayout.CENTER)
            suite.foreground = ScenarioTheme.muted
            suite.border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, ScenarioTheme.line),
                BorderFactory.createEmptyBorder(8, 12, 8, 8)
            )
            add(suite, BorderLayout.SOUTH)
        }

        // The placeholder card is shown whenever no tab is selected or the sidebar is empty.
        center.add(emptyCard(), EMPTY)

        val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, center).apply {
            dividerLocation = 270
            dividerSize = 4
            border = BorderFactory.createEmptyBorder()
        }
        d.contentPane.add(split, BorderLayout.CENTER)

        d.size = Dimension(1360, 840)
        d.setLocationRelativeTo(owner)

        // The field must be set before recall(), because recall calls open(), which calls
        // ensureDialog() again; without it a second dialog would be built.
        dialog = d
        recall()
        if (model.isEmpty) cards.show(center, EMPTY)
        return d
    }

    private fun emptyCard(): JComponent {
        val wrapper = JPanel(GridBagLayout()).apply { background = ScenarioTheme.background }
        val box = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }
        box.add(JLabel("Aucun scénario ouvert").apply {
            font = font.deriveFont(Font.BOLD, font.size2D + 4f)
            alignmentX = Component.CENTER_ALIGNMENT
        })
        box.add(Box.createVerticalStrut(8))
        box.add(JLabel("Ouvrez un fichier *.scenario.json pour le jouer dans la simulation Cameo.").apply {
            foreground = ScenarioTheme.muted
            alignmentX = Component.CENTER_ALIGNMENT
        })
        box.add(Box.createVerticalStrut(14))
        box.add(FlatButton(Glyph.PLUS, label = "Ouvrir un scénario…", tooltip = null, primary = true) { choose() }.apply {
            alignmentX = Component.CENTER_ALIGNMENT
        })
        wrapper.add(box)
        return wrapper
    }

    internal fun choose() {
        // The chooser starts in the folder of the last tab, or in its default directory when no
        // tab is open.
        val start = views().lastOrNull()?.file?.parentFile
        val chooser = JFileChooser(start).apply {
            // The filter checks only the final extension, so any .json file is offered.
            fileFilter = FileNameExtensionFilter("Scénario (*.scenario.json)", "json")
            isMultiSelectionEnabled = true
        }
        if (chooser.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return
        // Each chosen file is opened on its own; a failure shows an error naming that file, and
        // the remaining files are still opened.
        for (f in chooser.selectedFiles) {
            try {
                open(f)
            } catch (t: Throwable) {
                JOptionPane.showMessageDialog(dialog, "${f.name} : ${t.message}",
                    "Scénario illisible", JOptionPane.ERROR_MESSAGE)
            }
        }
    }

    internal fun close(view: ScenarioView) {
        // A running scenario cannot be closed by any path, not only from the menu.
        if (view.run.status == RunStatus.RUNNING) return
        model.removeElement(view)
        center.remove(view)
        remember()
        // After a close the first tab is selected, or the placeholder is shown when none remain.
        if (model.isEmpty) cards.show(center, EMPTY) else list.selectedIndex = 0
    }

    private fun remember() {
        // Any I/O failure while saving is discarded, and the panel keeps working without
        // persistence.
        runCatching {
            memory.parentFile.mkdirs()
            memory.writeText(views().joinToString("\n") { it.file.path }, StandardCharsets.UTF_8)
        }
    }

    private fun recall() {
        if (!memory.isFile) return
        // Lines are trimmed, and paths that are no longer files, including blank lines, are
        // skipped. Each successful open() rewrites the memory file, so skipped or failing paths
        // drop out of it once any other path reopens.
        memory.readLines(StandardCharsets.UTF_8)
            .map { File(it.trim()) }
            .filter { it.isFile }
            .forEach { f -> runCatching { open(f) }.onFailure {
                OMFLogger.warn("Scenario panel: cannot reopen ${f.path}: ${it.message}")
            } }
    }

    private const val EMPTY = "<empty>"

    /** Two-line card: status mark + scenario name, with a summary line below. */
    private class SidebarRenderer : JComponent(), ListCellRenderer<ScenarioView> {

        /**
         * One renderer instance paints every row; these fields hold the row currently being
         * painted.
         */
        private var view: ScenarioView? = null
        private var selected = false

        override fun getListCellRendererComponent(
            list: JList<out ScenarioView>, value: ScenarioView?,
            index: Int, isSelected: Boolean, cellHasFocus: Boolean
        ): Component {
            // Only the state is stored here; the JList then paints this component once per row at
            // that row's bounds.
            view = value
            selected = isSelected
            font = list.font
            return this
        }

        override fun paintComponent(g: Graphics) {
            // With no value set, nothing is painted.
            val v = view ?: return
            val g2 = ScenarioTheme.antialias(g.create())
            g2.color = if (selected) ScenarioTheme.tint(ScenarioTheme.accent, 0.14) else ScenarioTheme.background
            g2.fillRect(0, 0, width, height)
            if (selected) {
                g2.color = ScenarioTheme.accent
                // Selected rows get a 3-pixel accent bar, inset 6 pixels at the top and bottom.
                g2.fillRect(0, 6, 3, height - 12)
            }

            val run = v.run
            ScenarioTheme.paintStatus(g2, run.status, 12, 9, 15)

            g2.font = font.deriveFont(if (selected) Font.BOLD else Font.PLAIN)
            g2.color = ScenarioTheme.foreground
            // Text starts at x=36, after the status mark, and width-44 keeps it clear of the right
            // edge. The title baseline is at 9+ascent and the summary baseline at 27+ascent, both
            // inside the fixed 46-pixel cell.
            g2.drawString(ellipsize(v.shortTitle, g2.fontMetrics, width - 44), 36, 9 + g2.fontMetrics.ascent)

            g2.font = font.deriveFont(Font.PLAIN, font.size2D - 1f)
            g2.color = ScenarioTheme.muted
            g2.drawString(ellipsize(v.summaryLine(), g2.fontMetrics, width - 44), 36, 27 + g2.fontMetrics.ascent)
            // Disposes only the copy made by create(), so font and colour changes do not leak into
            // the list's own Graphics.
            g2.dispose()
        }
    }
}
