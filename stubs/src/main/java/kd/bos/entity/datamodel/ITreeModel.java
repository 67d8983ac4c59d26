// Stand-in for the host platform: the model of a tree beside a list.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    void setRootVisable(boolean visible);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    void deleteNode(TreeNode node, boolean deleteChildren);
}
