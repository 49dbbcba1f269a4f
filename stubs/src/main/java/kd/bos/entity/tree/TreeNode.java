// Stand-in for the host platform (kd.bos): a tree node, a JSON bean with its children.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void addChild(TreeNode child) {
        if (child != null) {
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(child);
        }
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant at most maxLevel levels down with the id, else null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (id != null && id.equals(nodeId)) {
            return this;
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds this node and its descendants whose text contains the text, in tree order. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> list, String searchText, int maxLevel) {
        if (text != null && text.contains(searchText)) {
            list.add(this);
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(list, searchText, maxLevel - 1);
            }
        }
        return list;
    }
}
