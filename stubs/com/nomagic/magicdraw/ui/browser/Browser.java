/* Host stand-in: the model browser; its active tree's selected node holds the first element selected in it. */
package com.nomagic.magicdraw.ui.browser;

import com.nomagic.magicdraw.host.HostUi;

import javax.swing.tree.DefaultMutableTreeNode;

public class Browser {
    private final Tree tree = new Tree();

    public Tree getActiveTree() {
        return tree;
    }

    public static class Tree {
        public DefaultMutableTreeNode getSelectedNode() {
            return HostUi.selectedElements().stream().findFirst().map(DefaultMutableTreeNode::new).orElse(null);
        }
    }
}
