// Stand-in for the host platform: the tree model of a tree list: its root, current node and whether a filter search goes back to the root.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    // a tree list has a root node until a plug-in sets its own
    private TreeNode root = new TreeNode("", "root", "");
    private Object currentNodeId;
    private boolean gobackToRoot = true;

    public TreeNode getRoot() {
        return root;
    }

    public void setRoot(TreeNode root) {
        this.root = root;
    }

    public void setRootVisable(boolean visible) {
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    /** Removes the node from its parent's children (with its own children). */
    public void deleteNode(TreeNode node, boolean deleteChildren) {
        TreeNode parent = root == null || node.getParentid() == null ? null : root.getTreeNode(node.getParentid());
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().removeIf(child -> child.getId().equals(node.getId()));
        }
    }

    public boolean isGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}
