/*
 * Builds a modal picker over a SignalScan and blocks in prompt until the window is disposed, then
 * returns whatever the local result variable holds. signalSheet builds one Sheet per tab, and that
 * Sheet's Row list is the only state that the table model, both renderers, the cell editors and
 * the keyboard actions read and change. promptConfirm is the only path that sets result. It
 * commits open edits, reads the checked rows of both tabs in order (external first), and disposes
 * the window. Every other way out (Cancel, Esc, the window's close box) disposes without setting
 * result, so prompt returns null.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Toolkit
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultCellEditor
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.WindowConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.TableCellRenderer
import javax.swing.table.DefaultTableCellRenderer
import kotlin.math.max
import kotlin.math.min

/**
 * The signal-selection dialog of the "Signal ports" feature. It shows the scanned signals in two tabs:
 *
 *  - External: signals captured by a transition or an accept with no internal send, and signals sent
 *    with no transition or accept (checked by default);
 *  - Internal: signals sent by an internal function and also captured by a transition or an accept
 *    (unchecked by default).
 *
 * Each row holds a checkbox, the signal, its editable direction, the editable proxy port name (when
 * shown), the port that already exposes the signal, and the occurrences. Rows already exposed on a
 * port are highlighted in green. Ctrl+A / Ctrl+Shift+A check / uncheck every row of the active tab,
 * Space toggles the selected row, Ctrl+Enter confirms and Esc cancels (first cancelling a cell edit
 * in progress). A cell edit still open is committed on confirm, and the per-tab port name can be
 * applied to every row of the tab with one click.
 *
 * "Create" returns the chosen signals with their direction and trimmed port name, or null when the
 * dialog is closed without confirming.
 */
object SignalSelectionDialog {

    /**
     * Backgrounds for rows that already have a port. signalSheetRowBackground picks the second one
     * when such a row is also the selected table row.
     */
    private val EXPOSED_BACKGROUND = Color(0xE0F2E4)
    private val EXPOSED_BACKGROUND_SELECTED = Color(0xBFE3CC)

    /** Opens the dialog over the two-tab scan and returns the confirmed signals, or null on cancel. */
    fun prompt(
        title: String,
        header: String,
        scan: SignalScan,
        alreadyExposed: Map<Signal, String>,
        showPortColumn: Boolean
    ): List<SelectedSignal>? {
        // The same owner is used for modality, for choosing the screen in sizeToContent, and for
        // centring the window.
        val owner = MDDialogParentProvider.getProvider().getDialogOwner()
        // Each Sheet gets its own Row list, so checkboxes, directions and port names change
        // independently per tab. Only confirming merges the two lists.
        val externalSheet = signalSheet(scan.externalUses, checkedByDefault = true, alreadyExposed, showPortColumn)
        val internalSheet = signalSheet(scan.internalUses, checkedByDefault = false, alreadyExposed, showPortColumn)
        val sheets = listOf(externalSheet, internalSheet)
        // Written only from the Create button and the Ctrl+Enter action, through promptConfirm,
        // and only when at least one row is checked. It stays null on every cancel path.
        var result: List<SelectedSignal>? = null
        // APPLICATION_MODAL makes the later setVisible(true) call block until dispose, which is
        // what lets prompt return result synchronously.
        val dialog = JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL)
        val tabs = JTabbedPane()
        // The tab titles carry the row count, for example "External (7)". Tab index 0 is external
        // and 1 is internal, which promptActiveSheet relies on.
        tabs.addTab("External (" + externalSheet.rows.size + ")", JScrollPane(externalSheet.table))
        tabs.addTab("Internal (" + internalSheet.rows.size + ")", JScrollPane(internalSheet.table))
        tabs.setMnemonicAt(0, KeyEvent.VK_E)
        tabs.setMnemonicAt(1, KeyEvent.VK_I)
        tabs.setToolTipTextAt(0, "Transition or accept with no internal send, and send with no transition or accept")
        tabs.setToolTipTextAt(1, "Sent by an internal function and also captured by a transition or an accept")

        val createButton = JButton("Create")
        createButton.setMnemonic(KeyEvent.VK_C)
        createButton.setToolTipText("Create the selected ports / flow properties (Ctrl+Enter)")
        // When nothing is checked, promptConfirm returns null and the window stays open. The let
        // block then skips the assignment, so a warning does not wipe an earlier value.
        createButton.addActionListener { promptConfirm(sheets, dialog, title)?.let { result = it } }

        val cancelButton = JButton("Cancel")
        cancelButton.setMnemonic(KeyEvent.VK_X)
        cancelButton.setToolTipText("Close without creating anything (Esc)")
        // Closes directly without promptCancel, so clicking it with a cell edit open discards that
        // edit and closes in one step.
        cancelButton.addActionListener { dialog.dispose() }

        val selectAllButton = JButton("Select all")
        selectAllButton.setMnemonic(KeyEvent.VK_A)
        selectAllButton.setToolTipText("Check every row of the current tab (Ctrl+A)")
        selectAllButton.addActionListener {
            // The active sheet is looked up at click time, so the button acts on whichever tab is
            // showing. A full data-changed event is fired because every checkbox may change.
            promptActiveSheet(tabs, internalSheet, externalSheet).rows.forEach { it.selected = true }
            promptActiveSheet(tabs, internalSheet, externalSheet).model.fireTableDataChanged()
        }

        val selectNoneButton = JButton("Select none")
        selectNoneButton.setMnemonic(KeyEvent.VK_N)
        selectNoneButton.setToolTipText("Uncheck every row of the current tab (Ctrl+Shift+A)")
        selectNoneButton.addActionListener {
            promptActiveSheet(tabs, internalSheet, externalSheet).rows.forEach { it.selected = false }
            promptActiveSheet(tabs, internalSheet, externalSheet).model.fireTableDataChanged()
        }

        val rootPane = dialog.getRootPane()
        // WHEN_IN_FOCUSED_WINDOW lets Ctrl+Enter and Esc work while focus is in a table, the port
        // field or a button.
        val inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "signalPorts.confirm")
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "signalPorts.cancel")
        val actionMap = rootPane.getActionMap()
        actionMap.put("signalPorts.confirm", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                promptConfirm(sheets, dialog, title)?.let { result = it }
            }
        })
        actionMap.put("signalPorts.cancel", object : AbstractAction() {
            // Goes through promptCancel, unlike the Cancel button, so the first Esc only cancels
            // an open cell edit and a second Esc closes the window.
            override fun actionPerformed(event: ActionEvent) = promptCancel(sheets, dialog)
        })
        // Plain Enter presses Create whenever the focused component does not consume Enter itself.
        dialog.getRootPane().setDefaultButton(createButton)

        // A read-only, transparent, borderless text area with the label font looks like a label
        // but wraps a long header across lines.
        val headerArea = JTextArea(header)
        headerArea.setEditable(false)
        headerArea.setOpaque(false)
        headerArea.setLineWrap(true)
        headerArea.setWrapStyleWord(true)
        headerArea.setFont(JLabel().getFont())
        headerArea.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0))

        val legend = JLabel(
            "<html><span style='background:#E0F2E4'>&nbsp;&nbsp;&nbsp;</span>&nbsp;Already exposed on a port "
                + "(reused as-is when the direction matches)<br><span style='color:gray'>"
                + "Shortcuts: Ctrl+Enter = Create &nbsp;•&nbsp; Esc = Cancel &nbsp;•&nbsp; "
                + "Ctrl+A = Select all (current tab) &nbsp;•&nbsp; Ctrl+Shift+A = Select none &nbsp;•&nbsp; "
                + "Space = Toggle row &nbsp;•&nbsp; Alt+E / Alt+I = tabs &nbsp;•&nbsp; "
                + "Alt+underlined letter = Button</span></html>")

        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0))
        toolbar.add(selectAllButton)
        toolbar.add(selectNoneButton)
        if (showPortColumn) {
            // Starts from the configured default port name. The text is copied into rows only when
            // Apply is pressed, so typing alone changes nothing.
            val portField = JTextField(SignalPortsConfig.defaultPortName, 14)
            val applyButton = JButton("Apply")
            applyButton.setMnemonic(KeyEvent.VK_P)
            applyButton.setToolTipText("Use this port name on every row of the current tab (Alt+P)")
            applyButton.addActionListener {
                val sheet = promptActiveSheet(tabs, internalSheet, externalSheet)
                // The raw field text is stored untrimmed. Trimming happens once, in promptConfirm,
                // for this value and for names typed into cells alike.
                sheet.table.getCellEditor()?.stopCellEditing()
                sheet.rows.forEach { it.portName = portField.getText() }
                sheet.model.fireTableDataChanged()
                // Gives focus back to the table so that Space, Ctrl+A and Ctrl+Shift+A, which live
                // in the table's focused input map, work right away.
                sheet.table.requestFocusInWindow()
            }
            // Enter in the field runs the same Apply path as the button, so the field's Enter does
            // not reach the dialog's default Create button.
            portField.addActionListener { applyButton.doClick() }
            toolbar.add(JLabel("Port name for the current tab:"))
            toolbar.add(portField)
            toolbar.add(applyButton)
        }

        val content = JPanel(BorderLayout(0, 10))
        content.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14))
        content.add(headerArea, BorderLayout.NORTH)
        val center = JPanel(BorderLayout(0, 8))
        center.add(toolbar, BorderLayout.NORTH)
        center.add(tabs, BorderLayout.CENTER)
        center.add(legend, BorderLayout.SOUTH)
        content.add(center, BorderLayout.CENTER)
        val buttons = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0))
        buttons.add(cancelButton)
        buttons.add(createButton)
        content.add(buttons, BorderLayout.SOUTH)
        dialog.setContentPane(content)
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE)
        // The window is sized from whichever tab's table wants the wider viewport, so switching
        // tabs does not need a resize to show the wider table.
        val sizing = listOf(externalSheet.table, internalSheet.table)
            .maxBy { it.getPreferredScrollableViewportSize().width }
        sizeToContent(dialog, sizing)
        dialog.setLocationRelativeTo(owner)
        // Blocks here until one of the dispose calls runs. Only then is result read.
        dialog.setVisible(true)
        return result
    }

    /** The dialog-scoped working state of one row of the selection sheet (UI layer only). */
    private class Row(
        val use: SignalUse,
        var selected: Boolean = true,
        var direction: SignalDirection = use.direction,
        var portName: String,
        val status: String
    ) {
        /**
         * A row counts as exposed when the alreadyExposed map gave it a non-empty port label.
         * Signals missing from the map get an empty status and stay unhighlighted.
         */
        val isExposed: Boolean get() = !status.isEmpty()
    }

    /**
     * Groups the rows with the model and table built over them. Code that changes rows must fire
     * an event on this model for the table to repaint.
     */
    private class Sheet(
        val rows: List<Row>,
        val model: AbstractTableModel,
        val table: JTable
    )

    /** Builds one tab: the signal table (checkbox, signal, direction, port, status, occurrences). */
    private fun signalSheet(
        uses: List<SignalUse>,
        checkedByDefault: Boolean,
        alreadyExposed: Map<Signal, String>,
        showPortColumn: Boolean
    ): Sheet {
        /**
         * Each row starts with the tab's default checkbox state, the scanned direction and a port
         * name derived from its signal. The already-exposed port text is looked up per signal.
         */
        val rows = uses.map { use ->
            Row(
                use = use,
                selected = checkedByDefault,
                portName = SignalPortCreator.portNameForSignal(use.signal),
                status = alreadyExposed[use.signal] ?: ""
            )
        }
        /**
         * Column positions shift when the port column is hidden. With the port shown they are 2,
         * 3, 4 and 5; without it they are 2, -1, 3 and 4. The value -1 never equals a real index,
         * so the port branches in the model, the editors and the sizing are skipped.
         */
        val directionColumn = 2
        val portColumn = if (showPortColumn) 3 else -1
        val statusColumn = if (showPortColumn) 4 else 3
        val occurrencesColumn = if (showPortColumn) 5 else 4
        val model = object : AbstractTableModel() {
            private val columns: Array<String> = if (showPortColumn)
                arrayOf("", "Signal", "Direction", "Proxy port", "Already exposed", "Occurrences (state / activity / action)")
            else
                arrayOf("", "Signal", "Direction", "Already exposed", "Occurrences (state / activity / action)")

            override fun getRowCount(): Int = rows.size
            override fun getColumnCount(): Int = columns.size
            override fun getColumnName(column: Int): String = columns[column]
            override fun getColumnClass(column: Int): Class<*> =
                if (column == 0) Boolean::class.javaObjectType else String::class.java
            // Only the checkbox, the direction and, when shown, the port name can be edited. The
            // signal, status and occurrence cells are display only.
            override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean =
                columnIndex == 0 || columnIndex == directionColumn || columnIndex == portColumn
            override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
                val row = rows[rowIndex]
                return when (columnIndex) {
                    0 -> row.selected
                    // Falls back to the human name when the signal's name is null.
                    1 -> row.use.signal.getName() ?: row.use.signal.getHumanName()
                    directionColumn -> StmSignalScanner.directionLabel(row.direction)
                    portColumn -> row.portName
                    statusColumn -> row.status
                    else -> row.use.occurrences.joinToString(" ; ") { it.describe() }
                }
            }
            override fun setValueAt(value: Any?, rowIndex: Int, columnIndex: Int) {
                val row = rows[rowIndex]
                if (columnIndex == 0) {
                    // A non-Boolean or null value unchecks the row.
                    row.selected = value as? Boolean ?: false
                } else if (columnIndex == directionColumn) {
                    // The text is trimmed and lowercased before matching, so " OUT " becomes OUT.
                    // Anything other than in or out, null included, becomes INOUT.
                    row.direction = when ((value as? String)?.trim()?.lowercase()) {
                        "in" -> SignalDirection.IN
                        "out" -> SignalDirection.OUT
                        else -> SignalDirection.INOUT
                    }
                } else if (columnIndex == portColumn) {
                    // A non-String value keeps the previous name instead of clearing it.
                    row.portName = value as? String ?: row.portName
                }
            }
        }
        /**
         * One shared renderer for every text column. It colours each cell from the row's exposed
         * and selected state instead of using the table's default selection colours.
         */
        val textRenderer = object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
            ): Component {
                val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
                setBackground(signalSheetRowBackground(rows, row, isSelected))
                // Selected rows use a light background, so the text is forced to black there
                // rather than the look-and-feel's selection foreground.
                setForeground(if (isSelected) Color.BLACK else table.getForeground())
                // The tooltip repeats the full cell text, which shows occurrence lists cut short
                // by the column width limits.
                setToolTipText(value as? String)
                return component!!
            }
        }
        /**
         * The checkbox itself serves as the renderer for column 0, reused for every row, so each
         * call must reset the checked state and the background.
         */
        val checkBoxRenderer = object : JCheckBox(), TableCellRenderer {
            override fun getTableCellRendererComponent(
                table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int
            ): Component {
                setSelected(value as? Boolean ?: false)
                setBackground(signalSheetRowBackground(rows, row, isSelected))
                setHorizontalAlignment(SwingConstants.CENTER)
                // Without opacity the checkbox would not paint the row background, and column 0
                // would lose the green or selection colour.
                setOpaque(true)
                return this
            }
        }
        val table = JTable(model)
        table.setRowHeight(22)
        /**
         * Single selection matches the Space toggle, which acts only on the one selected row.
         */
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        // Checkbox renderer on the first column, text renderer on the others.
        for (column in 0 until table.getColumnModel().getColumnCount()) {
            val tableColumn = table.getColumnModel().getColumn(column)
            if (column == 0) {
                tableColumn.setCellRenderer(checkBoxRenderer)
            } else {
                tableColumn.setCellRenderer(textRenderer)
            }
        }
        val directionTableColumn = table.getColumnModel().getColumn(directionColumn)
        /**
         * The combo box offers exactly the three strings that setValueAt maps to IN, OUT and
         * INOUT.
         */
        directionTableColumn.setCellEditor(signalSheetColoringEditor(rows, JComboBox(arrayOf("in", "out", "inout"))))
        if (showPortColumn) {
            table.getColumnModel().getColumn(portColumn)
                .setCellEditor(signalSheetColoringEditor(rows, JTextField()))
        }
        // Keyboard select all / select none on the current tab, and toggle of the selected row.
        val inputMap = table.getInputMap(JComponent.WHEN_FOCUSED)
        /**
         * These bindings sit in the table's own focused map, so they take precedence over JTable's
         * standard Ctrl+A row selection.
         */
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK), "signalPorts.selectAll")
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_DOWN_MASK or InputEvent.SHIFT_DOWN_MASK), "signalPorts.selectNone")
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "signalPorts.toggle")
        val actionMap = table.getActionMap()
        actionMap.put("signalPorts.selectAll", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) { rows.forEach { it.selected = true }; model.fireTableDataChanged() }
        })
        actionMap.put("signalPorts.selectNone", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) { rows.forEach { it.selected = false }; model.fireTableDataChanged() }
        })
        actionMap.put("signalPorts.toggle", object : AbstractAction() {
            override fun actionPerformed(event: ActionEvent) {
                // With no selected row this is -1, which fails the range check below, so Space
                // then does nothing.
                val row = table.getSelectedRow()
                // Only the checkbox cell is refreshed, since the other columns do not depend on
                // the selected flag.
                if (row in rows.indices) { rows[row].selected = !rows[row].selected; model.fireTableCellUpdated(row, 0) }
            }
        })
        /**
         * Sized once at build time from the initial row values. Later edits, such as a longer port
         * name, do not resize columns.
         */
        fitColumnsToContent(table, directionColumn, portColumn, statusColumn, occurrencesColumn)
        return Sheet(rows, model, table)
    }

    /** Sizes each column to its longest cell, within readable bounds, then sets the preferred viewport size. */
    private fun fitColumnsToContent(
        table: JTable, directionColumn: Int, portColumn: Int, statusColumn: Int, occurrencesColumn: Int
    ) {
        // The body and header fonts can differ, so text widths are measured with each font
        // separately.
        val fontMetrics = table.getFontMetrics(table.getFont())
        val headerFontMetrics = table.getFontMetrics(table.getTableHeader().getFont())
        for (column in 0 until table.getColumnCount()) {
            val tableColumn = table.getColumnModel().getColumn(column)
            val headerValue = tableColumn.getHeaderValue()
            // Starts from the header text plus 18 pixels of padding. Each cell then raises the
            // width to its own text width plus 16.
            var width = headerFontMetrics.stringWidth(headerValue?.toString() ?: "") + 18
            for (row in 0 until table.getRowCount()) {
                val value = table.getValueAt(row, column)
                // For example, an occurrence cell 200 pixels wide gives 216, which stays inside
                // the 140..480 range. A 600-pixel cell is capped at 480.
                width = max(width, fontMetrics.stringWidth(value?.toString() ?: "") + 16)
            }
            val bounds = when (column) {
                0 -> 30 to 30
                1 -> 90 to 260
                directionColumn -> 72 to 110
                portColumn -> 90 to 240
                statusColumn -> 90 to 280
                occurrencesColumn -> 140 to 480
                else -> 80 to 300
            }
            // The clamp keeps short columns readable and stops long ones from pushing the window
            // wider than the ranges allow.
            tableColumn.setPreferredWidth(width.coerceIn(bounds.first, bounds.second))
            // Every lower bound above is at least 30, so the minimum width is always 30. Columns
            // can be dragged narrow while keeping their preferred width.
            tableColumn.setMinWidth(min(bounds.first, 30))
            if (column == 0) tableColumn.setMaxWidth(30)
        }
        // Shows between 1 and 12 rows. An empty tab still reserves one row (22 pixels), and 20
        // rows give 12 × 22 = 264 pixels, with the rest scrolling.
        val visibleRows = min(max(table.getRowCount(), 1), 12)
        table.setPreferredScrollableViewportSize(
            Dimension(table.getColumnModel().getTotalColumnWidth(), visibleRows * table.getRowHeight())
        )
    }

    /** Grows the dialog to its content, within 90 % of the owner's screen. */
    private fun sizeToContent(dialog: JDialog, table: JTable) {
        val owner = dialog.getOwner()
        // Sizes against the owner's screen. When there is no owner, it uses the default screen.
        val configuration = owner?.getGraphicsConfiguration()
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
        val bounds = configuration.getBounds()
        // Taskbar insets are subtracted when the toolkit can report them. Any failure falls back
        // to zero insets.
        val insets = try {
            Toolkit.getDefaultToolkit().getScreenInsets(configuration)
        } catch (error: Exception) {
            Insets(0, 0, 0, 0)
        }
        // Example: a 1920×1080 screen with a 40-pixel bottom inset gives a limit of 1728 × 936.
        val maxWidth = ((bounds.width - insets.left - insets.right) * 0.9).toInt()
        val maxHeight = ((bounds.height - insets.top - insets.bottom) * 0.9).toInt()
        val viewport = table.getPreferredScrollableViewportSize()
        val headerHeight = table.getTableHeader()?.getPreferredSize()?.height ?: 24
        val chromeHeight = 290
        // Adds 60 pixels to the table width. The min() keeps the 560 floor from exceeding the 90 %
        // cap on small screens, where coerceIn would otherwise throw. A 900-pixel table gives 960.
        val width = (viewport.width + 60).coerceIn(min(560, maxWidth), maxWidth)
        // Table rows, header and a fixed 290 are added together. For example, 264 + 24 + 290 =
        // 578, which fits between 360 and 936.
        val height = (viewport.height + headerHeight + chromeHeight).coerceIn(min(360, maxHeight), maxHeight)
        dialog.setSize(Dimension(width, height))
        dialog.setMinimumSize(Dimension(min(480, maxWidth), min(320, maxHeight)))
    }

    /**
     * Any index other than 1 maps to the external sheet, including -1 when no tab is selected.
     */
    private fun promptActiveSheet(tabs: JTabbedPane, internalSheet: Sheet, externalSheet: Sheet): Sheet =
        if (tabs.getSelectedIndex() == 1) internalSheet else externalSheet

    /**
     * Runs from both Create and Ctrl+Enter. It returns the chosen signals and closes the window,
     * or returns null and leaves it open.
     */
    private fun promptConfirm(sheets: List<Sheet>, dialog: JDialog, title: String): List<SelectedSignal>? {
        // Commit any cell edit in progress before reading the rows.
        sheets.forEach { it.table.getCellEditor()?.stopCellEditing() }
        // Both tabs are read, external rows first, so a checked row on the tab that is not showing
        // is included too.
        val selected = sheets.flatMap { it.rows }.filter { it.selected }
        // An empty choice is refused with a warning instead of returning an empty list. The caller
        // therefore never receives an empty list from a confirm.
        if (selected.isEmpty()) {
            JOptionPane.showMessageDialog(dialog, "No signal is checked.", title, JOptionPane.WARNING_MESSAGE)
            return null
        }
        // Direction and port name come from the row's edited state, not from the scanned use. The
        // port name is trimmed here, once.
        val chosen = selected.map { SelectedSignal(it.use.signal, it.direction, it.portName.trim()) }
        // Disposing ends the modal setVisible call in prompt, which then reads the result that the
        // caller stores from this return value.
        dialog.dispose()
        return chosen
    }

    /**
     * Needed because Esc is bound on the root pane and would otherwise close the window in the
     * middle of an edit.
     */
    private fun promptCancel(sheets: List<Sheet>, dialog: JDialog) {
        // Escape first discards a running cell edit instead of closing the dialog.
        val editing = sheets.firstOrNull { it.table.isEditing() }
        // Cancels the edit of the first table found editing and leaves the window open.
        if (editing != null) editing.table.getCellEditor()?.cancelCellEditing()
        else dialog.dispose()
    }

    /**
     * Shared by both renderers and both editors so that cells, checkboxes and editors agree on
     * colour. The order is selected-and-exposed, then selected, then exposed, then plain white.
     */
    private fun signalSheetRowBackground(rows: List<Row>, rowIndex: Int, isSelected: Boolean): Color {
        // A row index outside the list falls back to white instead of failing on the lookup.
        val inRange = rowIndex in rows.indices
        if (!inRange) return Color.WHITE
        // An exposed row keeps a green tone even while selected, so the highlight stays visible on
        // the current row.
        if (isSelected && rows[rowIndex].isExposed) return EXPOSED_BACKGROUND_SELECTED
        if (isSelected) return Color(0xCCE0F5)
        if (rows[rowIndex].isExposed) return EXPOSED_BACKGROUND
        return Color.WHITE
    }

    /**
     * There are two overloads because DefaultCellEditor has separate constructors for a text field
     * and a combo box.
     */
    private fun signalSheetColoringEditor(rows: List<Row>, component: JTextField): DefaultCellEditor =
        object : DefaultCellEditor(component) {
            override fun getTableCellEditorComponent(
                table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int
            ): Component {
                val editor = super.getTableCellEditorComponent(table, value, isSelected, row, column)
                // Passing false gives the editor the row's unselected colour, so an exposed row
                // keeps its green while being edited rather than the selection blue.
                editor.setBackground(signalSheetRowBackground(rows, row, false))
                return editor
            }
        }

    /**
     * Same colouring as the text-field overload, for the direction combo box.
     */
    private fun signalSheetColoringEditor(rows: List<Row>, component: JComboBox<String>): DefaultCellEditor =
        object : DefaultCellEditor(component) {
            override fun getTableCellEditorComponent(
                table: JTable, value: Any?, isSelected: Boolean, row: Int, column: Int
            ): Component {
                val editor = super.getTableCellEditorComponent(table, value, isSelected, row, column)
                editor.setBackground(signalSheetRowBackground(rows, row, false))
                return editor
            }
        }
}
