/*
 * Builds and opens a modeless window over a SignalFlowReport, with a sortable issue table, a
 * read-only Markdown tab, a summary line and a bottom bar. IssueTableModel and SeverityRenderer
 * share one row list. The table view may be sorted, so every lookup from a click or a paint
 * converts the view row to a model row first. The severity box rebuilds the rows from the full
 * report each time it changes.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.samares_engineering.omf.omf_core_framework.utils.ElementAction

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTabbedPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * Modeless result window: a sortable issue table (double-click selects the related elements in the
 * containment tree), an Explain tab with the Markdown report, a severity filter, and a button that
 * copies the Markdown to the clipboard.
 */
object SignalFlowReportDialog {

    /**
     * Returns as soon as the window is shown, because the dialog is modeless; everything after
     * that runs from the listeners wired here.
     */
    fun show(report: SignalFlowReport) {
        val owner = MDDialogParentProvider.getProvider().dialogOwner
        val dialog = JDialog(owner, "Signal Flow Check - ${report.context.name}", Dialog.ModalityType.MODELESS)
        val tableModel = IssueTableModel(report.issues)
        val table = JTable(tableModel).apply {
            autoCreateRowSorter = true
            // Registered for Any so every column goes through the severity coloring, whatever the
            // class of its values.
            setDefaultRenderer(Any::class.java, SeverityRenderer(tableModel))
            columnModel.getColumn(0).preferredWidth = 70
            columnModel.getColumn(1).preferredWidth = 190
            columnModel.getColumn(2).preferredWidth = 140
            columnModel.getColumn(3).preferredWidth = 520
            columnModel.getColumn(4).preferredWidth = 420
            toolTipText = "Double-click: select the related elements in the containment tree"
        }
        table.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(event: MouseEvent) {
                if (event.clickCount == 2) {
                    // rowAtPoint gives -1 when the click lands below the last row, and the check
                    // skips that case.
                    val row = table.rowAtPoint(event.point)
                    if (row >= 0) {
                        // With autoCreateRowSorter the view order can differ from the model order,
                        // so the view row is converted before the issue is looked up; without
                        // this, a sorted table would select the wrong elements.
                        val issue = tableModel.rowAt(table.convertRowIndexToModel(row))
                        ElementAction(null).selectManyInBrowser(issue.elements)
                    }
                }
            }
        })

        val severityBox = JComboBox(arrayOf("info", "warning", "error")).apply {
            addActionListener {
                // The combo strings are uppercased to match Severity constant names through
                // valueOf, so any new entry must spell an existing constant or valueOf throws.
                val min = Severity.valueOf((selectedItem as String).uppercase())
                // Filters the full report list, not the rows now shown, and keeps issues whose
                // ordinal is at or below the chosen severity's ordinal.
                tableModel.setRows(report.issues.filter { it.severity.ordinal <= min.ordinal })
            }
        }

        val markdown = JTextArea(SignalFlowReportFormat.markdown(report)).apply {
            isEditable = false
            font = Font("Monospaced", Font.PLAIN, 12)
            // Puts the caret at 0 so the scroll pane opens at the top of the report.
            caretPosition = 0
        }
        val tabs = JTabbedPane().apply {
            addTab("Issues (${report.issues.size})", JScrollPane(table))
            addTab("Explain", JScrollPane(markdown))
        }

        val counts = SignalFlowReportFormat.summary(report)
        val summaryLine = JLabel(
            "  ${counts["parts"]} parts, ${counts["connectors"]} connectors, " +
                "${counts["signals"]} signals, ${counts["routes"]} routes - " +
                "${counts["errors"]} error(s), ${counts["warnings"]} warning(s), " +
                "${counts["infos"]} info(s)",
        )

        val south = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
            add(JLabel("Min severity:"))
            add(severityBox)
            add(JButton("Copy Markdown").apply {
                addActionListener {
                    // Copies the text area's content, which stays equal to the generated Markdown
                    // because editing is off.
                    Toolkit.getDefaultToolkit().systemClipboard
                        .setContents(StringSelection(markdown.text), null)
                }
            })
            add(JButton("Close").apply { addActionListener { dialog.dispose() } })
        }

        dialog.contentPane.layout = BorderLayout()
        dialog.contentPane.add(summaryLine, BorderLayout.NORTH)
        dialog.contentPane.add(tabs, BorderLayout.CENTER)
        dialog.contentPane.add(south, BorderLayout.SOUTH)
        // Set before pack so that pack lays the window out at this size rather than at the size
        // the components would ask for.
        dialog.preferredSize = Dimension(1400, 650)
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
        dialog.isVisible = true
    }

    /**
     * Holds the rows as a replaceable list; setRows swaps the list and fires a data change so the
     * sorter and the view rebuild.
     */
    private class IssueTableModel(initial: List<SignalFlowIssue>) : AbstractTableModel() {
        private var rows = initial
        private val columns = arrayOf("Severity", "Code", "Part", "Message", "Fix")
        fun rowAt(index: Int) = rows[index]
        fun setRows(newRows: List<SignalFlowIssue>) { rows = newRows; fireTableDataChanged() }
        override fun getRowCount() = rows.size
        override fun getColumnCount() = columns.size
        override fun getColumnName(column: Int) = columns[column]
        /**
         * Null part and hint values show as empty strings, and any column index past 3 falls
         * through to the hint.
         */
        override fun getValueAt(row: Int, column: Int): Any = when (column) {
            0 -> rows[row].severity.name
            1 -> rows[row].code
            2 -> rows[row].part?.label() ?: ""
            3 -> rows[row].message
            else -> rows[row].hint ?: ""
        }
    }

    /** Colors every cell by its row's severity, looked up through the model index so sorting does
     *  not mismatch rows; the tooltip shows the full cell value. */
    private class SeverityRenderer(private val model: IssueTableModel) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable, value: Any?, isSelected: Boolean, hasFocus: Boolean, row: Int, column: Int,
        ): Component {
            val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            // DefaultTableCellRenderer returns itself as the component, so setting the renderer's
            // tooltip sets the tooltip for the cell being painted.
            toolTipText = value?.toString()
            // Selected cells keep the table's selection colors.
            if (!isSelected) {
                val severity = model.rowAt(table.convertRowIndexToModel(row)).severity
                component.foreground = when (severity) {
                    Severity.ERROR -> Color(176, 32, 32)
                    Severity.WARNING -> Color(154, 96, 0)
                    // INFO resets the color to the table foreground explicitly because one
                    // renderer instance paints every cell, and a red set for an earlier row would
                    // otherwise carry over.
                    Severity.INFO -> table.foreground
                }
            }
            return component
        }
    }
}
