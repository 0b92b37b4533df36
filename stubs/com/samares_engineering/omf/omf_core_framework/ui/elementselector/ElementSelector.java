/*
 * OMF replacement: a modal dialog listing the project's elements that pass a filter, one button per
 * element (its qualified name); pressing one chooses it, Cancel or closing the window cancels.
 */
package com.samares_engineering.omf.omf_core_framework.ui.elementselector;

import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element;
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement;
import com.samares_engineering.omf.omf_core_framework.ui.elementselector.exception.DialogCanceledByUser;
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;
import java.awt.Dialog;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public final class ElementSelector {
    private ElementSelector() {
    }

    public static Optional<Element> promptUserToSelectElement(String title, Predicate<Element> filter)
            throws DialogCanceledByUser {
        List<Element> candidates = OMFUtils.getProject().allElements().stream().filter(filter).toList();
        JDialog dialog = new JDialog(MDDialogParentProvider.getProvider().getDialogOwner(), title,
                Dialog.ModalityType.APPLICATION_MODAL);
        Element[] chosen = {null};
        JPanel list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (Element candidate : candidates) {
            String label = candidate instanceof NamedElement n && n.getQualifiedName() != null
                    ? n.getQualifiedName() : candidate.getHumanName();
            JButton button = new JButton(label);
            button.addActionListener(e -> {
                chosen[0] = candidate;
                dialog.dispose();
            });
            list.add(button);
        }
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> dialog.dispose());
        dialog.getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.getContentPane().add(cancel, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        if (chosen[0] == null) throw new DialogCanceledByUser(title + ": canceled");
        return Optional.of(chosen[0]);
    }
}
