// Stand-in for the host platform: the base of tree list plug-ins: the list is filtered by the clicked node.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.orm.query.QFilter;

public abstract class StandardTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    /** Focuses the first node whose text holds the searched text. */
    public void search(SearchEnterEvent e) {
        TreeNode root = (TreeNode) getTreeModel().getRoot();
        TreeNode found = root == null ? null : root.find(node -> node.getText() != null && node.getText().contains(e.getText()));
        TreeView treeView = getView().getControl("treeview");
        if (found != null && treeView != null) {
            treeView.focusNode(found);
        }
    }

    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The list keeps to the rows of the clicked node. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter nodeFilter = nodeClickFilter();
        if (nodeFilter != null) {
            e.getQFilters().add(nodeFilter);
        }
    }

    protected QFilter nodeClickFilter() {
        return null;
    }

    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }
}
