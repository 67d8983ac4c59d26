/*
 * Checks the group tree beside the review-object list and beside its F7 list. Each test builds one
 * activity with objects, opens a list for it with open, and inspects several things: the tree
 * nodes, the groupId and nodeId custom parameters that tree actions write back into the list's
 * show parameter, the resulting rows and the toolbar. A node click narrows groupId to one group
 * and refresh keeps the focus. A person scope adds a notjoin node, and the F7 tree is rooted at
 * alreadyjoin.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

/** The group trees beside the review-object list and its F7 list. */
public class ReviewObjectTreeListTest extends HostTestSupport {
    /**
     * These are the activity and its two groups. The tests compare tree node ids and the groupId
     * parameter against their ids.
     */
    private DynamicObject activity;
    private DynamicObject sales;
    private DynamicObject lab;

    /**
     * Ann is in Sales, Bob in Lab, Cid in the activity with no group, and Dan in Sales under
     * another activity. Group filtering keeps Ann and Bob, and activity filtering drops Dan. The
     * argument becomes activitystatus, which decides toolbar visibility.
     */
    private void objects(String activityStatus) {
        activity = save("oatr_reviewactivity", "name", "2026", "activitystatus", activityStatus);
        DynamicObject other = save("oatr_reviewactivity", "name", "2025");
        sales = save("oatr_reviewgroup", "name", "Sales", "reviewactivity", activity.getPkValue());
        lab = save("oatr_reviewgroup", "name", "Lab", "reviewactivity", activity.getPkValue());
        save("oatr_reviewobject", "name", "Ann", "reviewactivity", activity.getPkValue(), "reviewgroup", sales.getPkValue());
        save("oatr_reviewobject", "name", "Bob", "reviewactivity", activity.getPkValue(), "reviewgroup", lab.getPkValue());
        save("oatr_reviewobject", "name", "Cid", "reviewactivity", activity.getPkValue());
        save("oatr_reviewobject", "name", "Dan", "reviewactivity", other.getPkValue(), "reviewgroup", sales.getPkValue());
    }

    /**
     * Both custom parameters are passed as given, null included. An openKey of oatr_reviewobject
     * hides the notjoin node and the edit button, and collaboration_flag "1" limits the F7 list to
     * groups where user 1 is an active collaborator.
     */
    private ListView open(String billFormId, String openKey, String collaborationFlag) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("activityId", activity.getLong("id"));
        parameter.setCustomParam("openKey", openKey);
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        return ListView.open(parameter);
    }

    /**
     * The names are sorted so that assertions do not depend on row order.
     */
    private static List<String> names(ListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).sorted().collect(Collectors.toList());
    }

    private static List<String> childIds(TreeNode node) {
        return node.getChildren().stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    public void theTreeShowsTheActivitysGroupsAndANodeClickFiltersTheListByGroup() {
        objects("B");
        ListView list = open("oatr_reviewobject", null, "0");
        TreeView tree = list.getControl("treeview");
        TreeNode root = tree.getNodes().get(0);
        assertEquals(Collections.singletonList("alreadyjoin"), childIds(root));
        // Group node ids are the group ids as strings, in save order, while groupId holds the same
        // ids as longs.
        assertEquals(Arrays.asList(sales.getString("id"), lab.getString("id")), childIds(root.getTreeNode("alreadyjoin")));
        assertEquals("alreadyjoin", tree.getTreeState().getFocusNodeId());
        assertEquals(Arrays.asList(sales.getLong("id"), lab.getLong("id")), list.getFormShowParameter().getCustomParam("groupId"));
        assertEquals("请输入名称后按回车键", list.getControlMetadata().get("searchap").get("emptytip").toString());

        tree.treeNodeClick("alreadyjoin", lab.getString("id"));
        assertEquals(Collections.singletonList(lab.getLong("id")), list.getFormShowParameter().getCustomParam("groupId"));
        assertEquals(lab.getString("id"), list.getFormShowParameter().getCustomParam("nodeId"));
        assertEquals(Collections.singletonList("Bob"), names(list));
        // A node click redraws only the filter container.
        assertEquals(Collections.singletonList("filtercontainerap"), list.getUpdatedViews());
    }

    @Test
    public void refreshRebuildsTheTreeKeepingTheFocusedGroup() {
        objects("B");
        ListView list = open("oatr_reviewobject", null, "0");
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick("alreadyjoin", lab.getString("id"));
        // This group is saved after the list opened, so it can only appear if refresh rebuilds the
        // tree from storage.
        DynamicObject newGroup = save("oatr_reviewgroup", "name", "New", "reviewactivity", activity.getPkValue());

        list.invokeOperation("refresh");
        // A single root after refresh shows the tree was replaced, not appended to.
        assertEquals(1, tree.getNodes().size());
        TreeNode alreadyJoin = tree.getNodes().get(0).getTreeNode("alreadyjoin");
        assertTrue(childIds(alreadyJoin).contains(newGroup.getString("id")));
        assertEquals(lab.getString("id"), tree.getTreeState().getFocusNodeId());
        assertEquals(Collections.singletonList(lab.getLong("id")), list.getFormShowParameter().getCustomParam("groupId"));
    }

    @Test
    public void aPersonScopeAddsTheNotJoinedNodeExceptFromTheObjectPage() {
        objects("B");
        // A non-empty person scope stored on the activity is what adds the notjoin node.
        kd.bos.entity.filter.FilterCondition scope = new kd.bos.entity.filter.FilterCondition();
        scope.setFilterRow(Collections.singletonList(new kd.bos.entity.filter.SimpleFilterRow("number", "=", "E1")));
        activity.set("perscopefilter_tag", kd.bos.dataentity.serialization.SerializationUtils.toJsonString(scope));
        DataStore.save(activity);
        ListView list = open("oatr_reviewobject", null, "0");
        TreeView tree = list.getControl("treeview");
        assertEquals(Arrays.asList("alreadyjoin", "notjoin"), childIds(tree.getNodes().get(0)));
        tree.treeNodeClick("root", "notjoin");
        // The notjoin node stands for no group, so groupId becomes an empty list.
        assertEquals(Collections.emptyList(), list.getFormShowParameter().getCustomParam("groupId"));

        ListView fromObjects = open("oatr_reviewobject", "oatr_reviewobject", "0");
        assertEquals(Collections.singletonList("alreadyjoin"), childIds((TreeNode) fromObjects.getTreeListView().getTreeModel().getRoot()));
        assertFalse(fromObjects.getVisible("btnedit"));
    }

    @Test
    public void toolbarHidesEditingByActivityStatus() {
        objects("C");
        ListView ended = open("oatr_reviewobject", null, "0");
        assertFalse(ended.getVisible("btnnew"));
        assertFalse(ended.getVisible("btndel"));
        // Null means the edit button's visibility was never set, while new and delete are
        // explicitly hidden for status C.
        assertNull(ended.getVisible("btnedit"));
    }

    @Test
    public void emptySearchAndEmptyFastFilterRefocusTheCurrentNode() {
        objects("B");
        ListView list = open("oatr_reviewobject", null, "0");
        TreeView tree = list.getControl("treeview");
        tree.treeNodeClick("alreadyjoin", lab.getString("id"));
        list.searchTree("");
        assertEquals(lab.getString("id"), tree.getTreeState().getFocusNodeId());

        list.filterContainerSearch(Collections.singletonMap("fastfilter", Collections.emptyList()));
        // An empty search or an empty fast filter must not send the tree back to root, so the
        // focus stays on the clicked group.
        assertFalse(((TreeListModel) list.getTreeListView().getTreeModel()).isGobackToRoot());
        assertEquals(lab.getString("id"), tree.getTreeState().getFocusNodeId());
    }

    @Test
    public void theF7TreeListShowsTheActivitysObjectsOfTheUsersGroups() {
        objects("B");
        ListView f7 = open("oatr_reviewobjectf7", null, "0");
        assertEquals("alreadyjoin", ((TreeNode) f7.getTreeListView().getTreeModel().getRoot()).getId());
        // Cid has no group and Dan belongs to another activity, which leaves only Ann and Bob.
        assertEquals(Arrays.asList("Ann", "Bob"), names(f7));
        TreeView tree = f7.getControl("treeview");
        tree.treeNodeClick("alreadyjoin", sales.getString("id"));
        assertEquals(Collections.singletonList("Ann"), names(f7));

        // User 1 becomes an active collaborator (colstatus "1") on Lab only, so with
        // collaboration_flag "1" the F7 list shows just Bob.
        lab.getDynamicObjectCollection("entryentity").addNew().set("collaborator", 1L);
        lab.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "1");
        DataStore.save(lab);
        ListView collaborator = open("oatr_reviewobjectf7", null, "1");
        assertEquals(Collections.singletonList("Bob"), names(collaborator));
    }
}
