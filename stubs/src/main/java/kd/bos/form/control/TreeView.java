// Stand-in for the host platform (kd.bos): a tree control, its nodes, checked nodes and focus.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private TreeNode root;
    private boolean multi;
    private final List<String> checkedNodeIds = new ArrayList<>();
    private String focusNodeId;

    /**
     * This stub drops the listener, so a node click never reaches it, unlike the platform, which
     * keeps it and calls it on each node click.
     */
    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
    }

    public void addNode(TreeNode node) {
        root = node;
    }

    public TreeNode getRoot() {
        return root;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public void checkNode(TreeNode node) {
        if (!checkedNodeIds.contains(node.getId())) {
            checkedNodeIds.add(node.getId());
        }
    }

    public void treeNodeClick(String parentId, String nodeId) {
        focusNodeId = nodeId;
    }

    public void showNode(String nodeId) {
    }

    public void focusNode(TreeNode node) {
        focusNodeId = node.getId();
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public class TreeState {
        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedNodeIds);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
