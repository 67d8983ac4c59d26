// Stand-in for the host platform: the tree beside a tree list.
package kd.bos.list;

public interface ITreeListView {
    void refreshTreeView();

    kd.bos.entity.datamodel.ITreeModel getTreeModel();
}
