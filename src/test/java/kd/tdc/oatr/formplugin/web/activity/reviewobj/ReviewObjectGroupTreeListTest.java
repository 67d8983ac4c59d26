/*
 * Tests the review-group tree list: drawing the tree, clicking, adding, editing, deleting,
 * searching and refreshing. Before each test the fixture saves a "B" activity and two groups, G1
 * with an active collaborator and G2 with none. The tests read the tree through the
 * customcontrolap control data and drive it with JSON custom events. They check the result through
 * the list's rows, labels, custom params, page cache, shown forms and the last notification.
 * Several tests change the current user, a function permission or a mutex, and restore them before
 * continuing.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewObjectGroupTreeListTest extends HostTestSupport {
    private DynamicObject activity;
    private DynamicObject first;
    private DynamicObject second;

    @Before
    public void data() {
        // Status "B" lets groups be added; switching to "C" later blocks the new-group button.
        activity = save("oatr_reviewactivity", "name", "2026盘点", "activitystatus", "B");
        first = group("研发组", 1, "张经理");
        second = group("销售组", 2, null);
    }

    private DynamicObject group(String name, int number, String collaborator) {
        DynamicObject group = save("oatr_reviewgroup", "name", name, "number", "G" + number, "reviewactivity",
                activity.getPkValue());
        // Only a group given a collaborator gets an entry row with colstatus "1" and is saved
        // again; G2 has none, so its labels read "无".
        if (collaborator != null) {
            DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
            row.set("collaborator", save("bos_user", "name", collaborator).getPkValue());
            row.set("colstatus", "1");
            DataStore.save(group);
        }
        return group;
    }

    private DynamicObject object(String name, DynamicObject group) {
        return save("oatr_reviewobject", "name", name, "reviewactivity", activity.getPkValue(),
                "reviewgroup", group.getPkValue(), "reviewstatus", "B");
    }

    private ListView open(String openKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("oatr_reviewobjecttreelist");
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("openKey", openKey);
        parameter.setCustomParam("collaboration_flag", "0");
        return ListView.open(parameter);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tree(ListView view) {
        // The tree control's data map holds eventName, activeKey and data, whose first node's
        // children are the group nodes.
        return (Map<String, Object>) view.getControlData().get("customcontrolap");
    }

    @SuppressWarnings("unchecked")
    private static List<String> groupNodes(ListView view) {
        List<Map<String, Object>> data = (List<Map<String, Object>>) tree(view).get("data");
        return ((List<Map<String, Object>>) data.get(0).get("children")).stream().map(node -> (String) node.get("text"))
                .collect(Collectors.toList());
    }

    private static void treeEvent(ListView view, String type, Object id) {
        // The payload sends id as a quoted string even for a numeric pk.
        view.customEvent("customcontrolap", "", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"}");
    }

    private static List<String> names(ListView view) {
        // Names are sorted so assertions do not depend on list order.
        return view.getRows().stream().map(row -> row.getString("name")).sorted().collect(Collectors.toList());
    }

    private static String last(ListView view) {
        // The latest notification, prefixed with its level such as "tip: ", "error: " or "success:
        // "; it throws when there are none.
        List<String> notes = view.getNotifications();
        return notes.get(notes.size() - 1);
    }

    @Test
    public void openingDrawsTheGroupTreeOnAlreadyJoinedWithoutTheOtherTreePlugin() {
        object("张三", first);
        ListView view = open("oatr_reviewgroup");

        // The group page does not load the other tree plug-in, ReviewObjectTreeList.
        assertFalse(view.getPlugins().stream().anyMatch(plugin -> plugin instanceof ReviewObjectTreeList));
        assertEquals("loadData", tree(view).get("eventName"));
        assertEquals("alreadyjoin", tree(view).get("activeKey"));
        // On opening, the root is active: two group nodes, the top info panel hidden, nodeId
        // alreadyjoin, groupId holding both group ids, and the tree cached in treeViewData.
        assertEquals(2, groupNodes(view).size());
        assertFalse(view.getVisible("flextopinfo"));
        assertEquals("alreadyjoin", view.getFormShowParameter().getCustomParam("nodeId"));
        assertEquals(2, ((List<?>) view.getFormShowParameter().getCustomParam("groupId")).size());
        assertTrue(view.getPageCache().get("treeViewData").contains("alreadyjoin"));

        // Once the activity has a person-scope filter, the group page still returns two top-level
        // data nodes while the object page returns one.
        activity.set("perscopefilter_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"T1\"]}]}");
        DataStore.save(activity);
        assertEquals(2, ((List<?>) tree(open("oatr_reviewgroup")).get("data")).size());
        assertEquals(1, ((List<?>) tree(open("oatr_reviewobject")).get("data")).size());
    }

    @Test
    public void clickingAGroupShowsItsCollaboratorsAndToolsAndListsItsObjects() {
        object("张三", first);
        object("李四", second);
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity.getPkValue());
        DynamicObject inner = tool.getDynamicObjectCollection("entryentity_inner").addNew();
        inner.set("questionnaire", save("oatr_questionnaire", "name", "员工自评").getPkValue());
        DataStore.save(tool);
        // G1 marks the inner tool row as used, so its label shows that questionnaire's name.
        DynamicObject use = first.getDynamicObjectCollection("entryentity_inner").addNew();
        use.set("innertoolentity", inner.getPkValue());
        use.set("innertooluse", true);
        DataStore.save(first);
        ListView view = open("oatr_reviewgroup");
        assertEquals(Arrays.asList("张三", "李四"), names(view));

        // Clicking a group shows the info panel with its collaborator and tools, limits the rows
        // to its objects, and stores its id as nodeId.
        treeEvent(view, "click", first.getPkValue());
        assertTrue(view.getVisible("flextopinfo"));
        assertEquals("张经理", view.getTexts().get("lblcollaborator"));
        assertEquals("员工自评", view.getTexts().get("lbltool"));
        assertEquals(Collections.singletonList("张三"), names(view));
        assertEquals(first.getPkValue().toString(), view.getFormShowParameter().getCustomParam("nodeId"));

        // G2 has neither collaborator nor tool, so both labels read "无".
        treeEvent(view, "click", second.getPkValue());
        assertEquals("无", view.getTexts().get("lblcollaborator"));
        assertEquals("无", view.getTexts().get("lbltool"));
        // Clicking the root hides the panel again and lists every object.
        treeEvent(view, "click", "root");
        assertFalse(view.getVisible("flextopinfo"));
        assertEquals(Arrays.asList("张三", "李四"), names(view));
    }

    @Test
    public void newGroupOpensTheGroupFormAndSelectsTheSavedGroup() {
        ListView view = open("oatr_reviewgroup");
        ((Control) view.getControl("btnnewgroup")).click();

        // The new-group button opens oatr_reviewgroup in add mode, carrying the activity id.
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("oatr_reviewgroup", shown.getFormId());
        assertEquals(OperationStatus.ADDNEW, shown.getStatus());
        assertEquals(activity.getPkValue(), shown.getCustomParam("activityId"));
        FormView form = FormView.open(shown);
        // The group is saved directly to stand for what the form would save. Returning its pk and
        // closing the form makes the list select it and redraw the tree with three nodes.
        DynamicObject saved = group("财务组", 3, null);
        form.returnDataToParent(saved.getPkValue());
        form.close();
        assertEquals(saved.getPkValue().toString(), tree(view).get("activeKey"));
        assertEquals(saved.getPkValue().toString(), view.getFormShowParameter().getCustomParam("nodeId"));
        assertEquals(3, groupNodes(view).size());

        ((Control) view.getControl("btnmore")).click();
        // More opens oatr_collaborationandtool, which in turn opens oatr_reviewgroup_layout; the
        // list's last shown form is captioned 盘点组清单.
        assertEquals("oatr_collaborationandtool", view.getLastShownForm().getFormId());
        assertEquals("oatr_reviewgroup_layout", FormView.open(view.getLastShownForm()).getLastShownForm().getFormId());
        assertEquals("盘点组清单", view.getLastShownForm().getCaption());

        // In status "C" the button refuses with an error instead of opening a form.
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        ((Control) view.getControl("btnnewgroup")).click();
        assertEquals("error: 盘点活动状态为“进行中”、“待启动”，才能新增盘点组。", last(view));
    }

    @Test
    public void editOpensTheGroupEditableOrReadOnlyByTheModifyRight() {
        ListView view = open("oatr_reviewgroup");
        // With the right in place, edit opens the group in EDIT status.
        treeEvent(view, "edit", first.getPkValue());
        assertEquals(OperationStatus.EDIT, view.getLastShownForm().getStatus());

        // Withdrawing this function permission from user 1 makes edit open in VIEW; it is granted
        // again so later steps are unaffected.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewgroup", "4715a0df000000ac", false);
        treeEvent(view, "edit", first.getPkValue());
        assertEquals(OperationStatus.VIEW, view.getLastShownForm().getStatus());
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewgroup", "4715a0df000000ac", true);

        // Editing the alreadyjoin node opens nothing. Editing a deleted group shows a refresh tip
        // and opens nothing either, so the count of shown forms is unchanged.
        int shown = view.getShownForms().size();
        treeEvent(view, "edit", "alreadyjoin");
        DataStore.delete("oatr_reviewgroup", second.getPkValue());
        treeEvent(view, "edit", second.getPkValue());
        assertEquals("tip: 盘点组已不存在，可能被其他人删除了，请刷新页面。", last(view));
        assertEquals(shown, view.getShownForms().size());
    }

    @Test
    public void deleteRemovesAnEmptyUnlockedGroupThatIsNotTheLast() {
        object("张三", first);
        ListView view = open("oatr_reviewgroup");
        // G1 holds an object, so deleting it is refused.
        treeEvent(view, "delete", first.getPkValue());
        assertEquals("error: 无法删除，盘点组中已有盘点对象。", last(view));

        // User 2 takes the modify mutex on G2, then user 1 tries to delete it. The delete fails
        // with a tip and the group remains. The lock is then released under both users so the next
        // delete can go through.
        RequestContext.get().setCurrUserId(2L);
        MutexHelper.require("oatr_reviewgroup", second.getPkValue(), "modify", new StringBuilder());
        RequestContext.get().setCurrUserId(1L);
        treeEvent(view, "delete", second.getPkValue());
        assertTrue(DataStore.exists("oatr_reviewgroup", second.getPkValue()));
        assertTrue(last(view).startsWith("tip: "));
        MutexHelper.release("oatr_reviewgroup", "modify", second.getPkValue().toString());
        RequestContext.get().setCurrUserId(2L);
        MutexHelper.release("oatr_reviewgroup", "modify", second.getPkValue().toString());
        RequestContext.get().setCurrUserId(1L);

        // Now G2 is deleted. Selection falls back to alreadyjoin and one group node remains.
        treeEvent(view, "delete", second.getPkValue());
        assertFalse(DataStore.exists("oatr_reviewgroup", second.getPkValue()));
        assertEquals("success: 删除成功。", last(view));
        assertEquals("alreadyjoin", tree(view).get("activeKey"));
        assertEquals(1, groupNodes(view).size());

        // Even once empty, the last remaining group cannot be deleted.
        DataStore.delete("oatr_reviewobject", DataStore.loadAll("oatr_reviewobject").get(0).getPkValue());
        treeEvent(view, "delete", first.getPkValue());
        assertEquals("error: 无法删除，盘点活动下至少有一个盘点组。", last(view));
    }

    @Test
    public void searchStepsThroughMatchingNodesAndRefreshKeepsTheNode() {
        // A third group whose name also contains 研发, so the search has two matches to step
        // through.
        group("研发二组", 3, null);
        ListView view = open("oatr_reviewgroup");
        // Each repeated search of the same text moves to the next match and wraps, so the third
        // search lands on the first match again. preSearchText keeps the current node id and the
        // text joined by "#".
        view.searchTree("研发");
        String firstMatch = (String) tree(view).get("activeKey");
        view.searchTree("研发");
        String secondMatch = (String) tree(view).get("activeKey");
        view.searchTree("研发");
        assertEquals(firstMatch, tree(view).get("activeKey"));
        assertFalse(firstMatch.equals(secondMatch));
        assertEquals(firstMatch + "#研发", view.getPageCache().get("preSearchText"));

        // Refresh sends an "update" event and keeps the active node. Once that group is deleted,
        // refresh falls back to alreadyjoin.
        view.invokeOperation("refresh");
        assertEquals("update", tree(view).get("eventName"));
        assertEquals(firstMatch, tree(view).get("activeKey"));
        DataStore.delete("oatr_reviewgroup", firstMatch);
        view.invokeOperation("refresh");
        assertEquals("alreadyjoin", tree(view).get("activeKey"));

        // Searching for an empty string clears the cached preSearchText.
        view.searchTree("");
        assertEquals(null, view.getPageCache().get("preSearchText"));
    }
}
