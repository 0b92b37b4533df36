/*
 * Keeps one modeless dialog in which each scenario file opens as a tab, at most once per canonical
 * file. Whenever a tab is added or closed, the list of open paths is written to a text file.
 * ensureDialog builds the dialog lazily and then replays the saved list through open, so the first
 * call that shows the panel also restores earlier tabs. The tab pane and the opened list change
 * together, and opened holds the order that is saved.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.image.BufferedImage
import java.io.File
import java.nio.charset.StandardCharsets

import javax.imageio.ImageIO
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JTabbedPane
import javax.swing.filechooser.FileNameExtensionFilter

/**
 * The scenario panel : one modeless dialog holding every scenario opened so far, one tab per
 * `.scenario.json`.
 *
 * Open tabs and their order persist to `~/.mbseShepherd/scenario-panel.txt` and are reopened
 * when the dialog is first built.
 */
object ScenarioWindow {

    private var dialog: JDialog? = null
    private val tabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
    /**
     * The insertion order of this list is the order written to the memory file and restored by
     * recall.
     */
    private val opened = mutableListOf<ScenarioTab>()
    private val memory = File(System.getProperty("user.home"), ".mbseShepherd/scenario-panel.txt")

    fun show() {
        val d = ensureDialog()
        d.isVisible = true
        d.toFront()
    }

    /** Open [file] as a tab — or surface its tab when that file is already open. */
    fun open(file: File): ScenarioTab {
        val canonical = file.canonicalFile
        // Files are compared after canonicalFile, so two spellings of one path, for example one
        // with '..', land on the same tab instead of two.
        val tab = opened.firstOrNull { it.file == canonical } ?: ScenarioTab(canonical).also { t ->
            opened += t
            // The icon reads the run status through a lambda at each paint, so it follows the run
            // without this code updating it.
            tabs.addTab(t.definition.title, ScenarioTheme.StatusIcon({ t.run.status }), t, canonical.path)
            remember()
        }
        show()
        tabs.selectedComponent = tab
        return tab
    }

    /** The tab of [file], else the selected tab, null when neither is there. */
    fun tabFor(file: File?): ScenarioTab? {
        file?.canonicalFile?.let { canonical -> opened.firstOrNull { it.file == canonical }?.let { return it } }
        return tabs.selectedComponent as? ScenarioTab
    }

    fun tabs(): List<ScenarioTab> = opened.toList()

    /**
     * Render the panel — the tab of [file], else the selected tab — to [target] as a PNG, with
     * [side] shown.
     *
     * This prints the component tree rather than grabbing the screen.
     */
    fun snapshot(file: File?, target: File, side: String?): File {
        val d = ensureDialog()
        val tab = tabFor(file) ?: error("no scenario tab open")
        show()
        tabs.selectedComponent = tab
        tab.showSide(side)
        // validate lays out the newly selected tab and its side before the root pane is printed
        // into an image of the root pane's current size.
        d.validate()

        val root = d.rootPane
        val image = BufferedImage(root.width, root.height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        root.printAll(g)
        g.dispose()
        target.absoluteFile.parentFile?.mkdirs()
        ImageIO.write(image, "png", target)
        return target
    }

    internal fun retitle(tab: ScenarioTab) {
        // indexOfComponent gives -1 for a tab that is no longer in the pane, so retitling a closed
        // tab does nothing.
        val i = tabs.indexOfComponent(tab)
        if (i >= 0) {
            tabs.setTitleAt(i, tab.definition.title)
            tabs.repaint()
        }
    }

    private fun ensureDialog(): JDialog {
        dialog?.let { return it }
        val owner = MDDialogParentProvider.getProvider().dialogOwner
        val d = JDialog(owner, "Sc\u00e9narios de simulation", Dialog.ModalityType.MODELESS)

        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 6, 6)).apply {
            add(JButton("Ouvrir un sc\u00e9nario\u2026").also { it.addActionListener { choose() } })
            add(JButton("Tout jouer").also {
                it.addActionListener { opened.forEach { tab -> tab.play() } }
            })
            add(JButton("Arr\u00eater").also { it.addActionListener { ScenarioPlayer.stop() } })
            add(JButton("Copier le compte rendu").also {
                it.toolTipText = "Compte rendu de l'onglet en Markdown, pour un ticket ou un agent"
                it.addActionListener { (tabs.selectedComponent as? ScenarioTab)?.copyMarkdown() }
            })
            add(JButton("Fermer l'onglet").also { it.addActionListener { closeSelected() } })
        }

        d.contentPane.add(bar, BorderLayout.NORTH)
        d.contentPane.add(tabs, BorderLayout.CENTER)
        d.setSize(Dimension(1380, 860))
        d.setLocationRelativeTo(owner)
        dialog = d
        // recall runs after dialog is assigned. Its calls to open reach show and ensureDialog
        // again, which then return this dialog instead of building a second one.
        recall()
        return d
    }

    private fun choose() {
        // The chooser starts in the folder of the most recently opened tab, or in the default
        // directory when no tab is open.
        val root = opened.lastOrNull()?.file?.parentFile
        val fc = JFileChooser(root).apply {
            fileFilter = FileNameExtensionFilter("Sc\u00e9nario (*.scenario.json)", "json")
            isMultiSelectionEnabled = true
        }
        if (fc.showOpenDialog(dialog) != JFileChooser.APPROVE_OPTION) return
        // Each selected file is opened on its own, so an unreadable file shows an error and the
        // other files still open.
        fc.selectedFiles.forEach { f ->
            runCatching { open(f) }.onFailure {
                JOptionPane.showMessageDialog(dialog, "${f.name} : ${it.message}", "Sc\u00e9nario illisible", JOptionPane.ERROR_MESSAGE)
            }
        }
    }

    private fun closeSelected() {
        val tab = tabs.selectedComponent as? ScenarioTab ?: return
        if (tab.run.status == RunStatus.RUNNING) return    // a running tab stays open
        tabs.remove(tab)
        opened.remove(tab)
        remember()
    }

    private fun remember() {
        // Write failures are swallowed, so the panel keeps working when the home folder cannot be
        // written. The file holds one path per line.
        runCatching {
            memory.parentFile.mkdirs()
            memory.writeText(opened.joinToString("\n") { it.file.path }, StandardCharsets.UTF_8)
        }
    }

    private fun recall() {
        if (!memory.isFile) return
        // Lines that name files which no longer exist are skipped without a message. Each reopen
        // goes through open, which calls remember, so the file is rewritten with only the
        // surviving paths.
        memory.readLines(Charsets.UTF_8)
            .map { File(it.trim()) }
            .filter { it.isFile }
            .forEach { f -> runCatching { open(f) }.onFailure { OMFLogger.warn("Scenario panel: cannot reopen ${f.path}: ${it.message}") } }
    }
}
