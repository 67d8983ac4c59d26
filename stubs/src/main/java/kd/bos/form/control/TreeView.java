// Stand-in for the host platform: the tree control of a tree list; the nodes sent and the focus are recorded; a node click is raised on the list.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        treeState.focusNodeId = node == null ? null : node.getId();
    }

    public void setRootVisible(boolean visible) {
    }

    /** A click on a node (by the user, or sent by a plug-in): focuses it and raises treeNodeClick on the list. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.focusNodeId = nodeId;
        ((ListView) view).treeNodeClick(nodeId);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes sent to the browser. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** The client's state of the tree. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }
    }
}
