/*
 * Covers the review object list as opened from an activity, either as the object page
 * (bos_templatetreelist) or a group page (oatr_reviewobjecttreelist), on a group node or on the
 * notjoin node. In @Before each test starts from one org, an activity of status B created by that
 * org, and group G1 with user 1 as collaborator. Tests then build talent files and review objects
 * with object and open the list through open, which sets the custom params the list reads and
 * clicks the node via clickNode. The tests check which rows, filters, columns and toolbar buttons
 * show for each page, node and collaboration flag. They also check how operations and hyperlinks
 * run or refuse when rows, groups, the activity, permissions or collaborator rights change after
 * the list opened.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewObjectListTest extends HostTestSupport {
    private DynamicObject org;
    /**
     * Activity of status B with createorg set to org; tests change its status to check the gates
     * that depend on it.
     */
    private DynamicObject activity;
    /**
     * Group G1 with user 1 as an active collaborator.
     */
    private DynamicObject group;

    @Before
    public void data() {
        HRMServiceHelper.clear();
        org = save("bos_org", "name", "华南");
        activity = save("oatr_reviewactivity", "name", "2026盘点", "activitystatus", "B", "createorg", org.getPkValue());
        group = group("G1", 1L);
    }

    /**
     * Saves a group of the activity. With a collaborator id it adds an entry row with colstatus 1
     * and saves again, because the row is added after the first save. A null collaborator leaves
     * the group without entries, so collaborator pages refuse its rows.
     */
    private DynamicObject group(String name, Long collaborator) {
        DynamicObject saved = save("oatr_reviewgroup", "name", name, "reviewactivity", activity.getPkValue());
        if (collaborator != null) {
            DynamicObject row = saved.getDynamicObjectCollection("entryentity").addNew();
            row.set("collaborator", collaborator);
            row.set("colstatus", "1");
            DataStore.save(saved);
        }
        return saved;
    }

    /**
     * Each object gets its own person, employee and talent file in org, and uses org as both
     * company and admin org, so the org filters, permissions and portrait link have data. A null
     * group leaves reviewgroup empty.
     */
    private DynamicObject object(String name, DynamicObject inGroup, String status) {
        DynamicObject person = save("hr_person", "name", name);
        DynamicObject employee = save("hrpi_employee", "name", name);
        DynamicObject file = save("tdcs_talentfile", "name", name, "org", org.getPkValue(), "person", person.getPkValue(),
                "employee", employee.getPkValue());
        return save("oatr_reviewobject", "name", name, "reviewactivity", activity.getPkValue(),
                "reviewgroup", inGroup == null ? null : inGroup.getPkValue(), "reviewstatus", status,
                "talentfile", file.getPkValue(), "company", org.getPkValue(), "adminorg", org.getPkValue());
    }

    /** The list as the activity opens it (the object page or a group page) on a node, which the user then clicks in its tree. */
    private ListView open(String nodeId, String openKey, String collaboration) {
        ListShowParameter parameter = new ListShowParameter();
        // openKey oatr_reviewobject marks the object page, which uses the template tree list; any
        // other key opens the group tree list.
        boolean objectPage = "oatr_reviewobject".equals(openKey);
        parameter.setFormId(objectPage ? "bos_templatetreelist" : "oatr_reviewobjecttreelist");
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("openKey", openKey);
        parameter.setCustomParam("collaboration_flag", collaboration);
        parameter.setCustomParam("createorg", org.getPkValue());
        return clickNode(ListView.open(parameter), nodeId);
    }

    /** The user clicks the node in the list's tree: the group tree of a group page, or the object page's tree. */
    static ListView clickNode(ListView view, String nodeId) {
        // The group tree list takes clicks as a custom control event whose JSON carries the node
        // id; other lists click the node in treeview under the alreadyjoin parent.
        if (view.getFormId().equals("oatr_reviewobjecttreelist")) {
            view.customEvent("customcontrolap", "", "{\"type\":\"click\",\"id\":\"" + nodeId + "\"}");
        } else {
            view.<TreeView>getControl("treeview").treeNodeClick("alreadyjoin", nodeId);
        }
        return view;
    }

    /**
     * Object page on the group's node, not as a collaborator.
     */
    private ListView openGroup(DynamicObject group) {
        return open(group.getPkValue().toString(), "oatr_reviewobject", "0");
    }

    private static List<String> names(ListView view) {
        return view.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    private static List<String> values(FilterColumn column) {
        return column.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static List<String> fields(List<FilterColumn> columns) {
        return columns.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    /**
     * Unlike the join test's helper, returns null when there is no notification, so tests can
     * assert that none was raised.
     */
    private static String last(FormView view) {
        List<String> notes = view.getNotifications();
        return notes.isEmpty() ? null : notes.get(notes.size() - 1);
    }

    @Test
    public void treeNodeClickListsTheGroupsObjectsInTheReviewStatusesOnlyOnce() {
        // Rows: one in G1 with status A, one in G1 with status E, one in another group, and one in
        // no group with status E.
        object("在组待启动", group, "A");
        object("在组未加入态", group, "E");
        object("别组", group("G2", null), "A");
        object("未加入", null, "E");

        // The node click lists only the G1 row of status A, and isFromTreeNodeClick reads 0
        // afterwards. After a refresh the E row in G1 shows too, so the status restriction holds
        // only for the click's load.
        ListView view = openGroup(group);
        assertEquals(Collections.singletonList("在组待启动"), names(view));
        assertEquals("0", view.getFormShowParameter().getCustomParam("isFromTreeNodeClick"));
        view.refresh();
        assertEquals(Arrays.asList("在组待启动", "在组未加入态"), names(view));

        // The notjoin node lists only the row with no group and status E.
        ListView notJoined = open("notjoin", "oatr_reviewgroup", "0");
        assertEquals(Collections.singletonList("未加入"), names(notJoined));
    }

    @Test
    public void withoutAllOrgPermissionOnlyTalentFilesOfPermittedOrgsAreListed() {
        object("本组织", group, "A");
        // The second object's talent file moves to another org, and user 1 is limited to org, so
        // without all-org permission that row drops out.
        DynamicObject other = object("外组织", group, "A");
        DynamicObject otherOrg = save("bos_org", "name", "华北");
        DynamicObject file = DataStore.load("tdcs_talentfile", other.getLong("talentfile.id"));
        file.set("org", otherOrg.getPkValue());
        DataStore.save(file);
        PermissionServiceHelper.setPermOrgs(1L, Collections.singletonList((Long) org.getPkValue()));

        assertEquals(Collections.singletonList("本组织"), names(openGroup(group)));
    }

    @Test
    public void filtersOfAGroupPageDefaultToTheReviewStatusesAndOfferTheListedOrgsOnce() {
        object("张三", group, "A");
        object("李四", group, "A");
        object("王五", group, "B");
        ListView view = open(group.getPkValue().toString(), "oatr_reviewgroup", "0");

        // Common filter 0 is the review status; it defaults to A through D and offers the same
        // values, as does scheme filter 3.
        FilterColumn status = view.getCommonFilterColumns().get(0);
        assertEquals(Arrays.asList("A", "B", "C", "D"), Arrays.asList(status.getDefaultValues()));
        assertEquals(Arrays.asList("A", "B", "C", "D"), values(status));
        assertEquals(Arrays.asList("A", "B", "C", "D"), values(view.getSchemeFilterColumns().get(3)));
        // Common filters 1 and 2 offer org once, though three rows share it as company and admin
        // org.
        assertEquals(Collections.singletonList(org.getPkValue().toString()), values(view.getCommonFilterColumns().get(1)));
        assertEquals(Collections.singletonList(org.getPkValue().toString()), values(view.getCommonFilterColumns().get(2)));
        assertEquals(Arrays.asList("number", "name", "reviewgroup.name", "reviewstatus"), fields(view.getSchemeFilterColumns()));
    }

    @Test
    public void theProcessPageIsRefusedWithoutTheQueryRightOnReviewObjects() {
        // With this permission item switched off for user 1, opening the review process from the
        // activity list is refused before any list opens.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewobject", "47150e89000000ac", false);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("oatr_reviewactivitylist");
        parameter.setBillFormId("oatr_reviewactivity");
        ListView activities = ListView.open(parameter);
        activities.setSelectedRows(activity.getPkValue());
        activities.invokeOperation("openreviewprocess");
        assertEquals("error: 无“盘点对象”的“查询”权限，请联系管理员。", last(activities));
    }

    @Test
    public void notJoinedNodeDropsTheStatusAndGroupFiltersAndOffersOnlyNotJoined() {
        ListView view = open("notjoin", "oatr_reviewgroup", "0");

        // On notjoin the status filter drops out of the common filters and reviewgroup.name drops
        // out of the scheme filters, whose status filter offers only E.
        assertEquals(Arrays.asList("company.name", "adminorg.name"), fields(view.getCommonFilterColumns()));
        assertEquals(Arrays.asList("number", "name", "reviewstatus"), fields(view.getSchemeFilterColumns()));
        assertEquals(Collections.singletonList("E"), values(view.getSchemeFilterColumns().get(2)));
    }

    @Test
    public void groupPagesDropGroupTerminationAndCalibrationColumns() {
        ListView objectPage = openGroup(group);
        ListView groupPage = open(group.getPkValue().toString(), "oatr_reviewgroup", "0");

        List<String> objectColumns = ReviewObjectDynamicColumnListTest.columnKeys(objectPage);
        assertTrue(objectColumns.containsAll(Arrays.asList("errormsg", "reviewgroup.name", "supereval.name")));
        // On the object page the first column is fixed and the fourth is not.
        assertTrue(((ListColumn) objectPage.getListColumns().get(0)).isFixed());
        assertFalse(((ListColumn) objectPage.getListColumns().get(3)).isFixed());
        List<String> groupColumns = ReviewObjectDynamicColumnListTest.columnKeys(groupPage);
        for (String removed : Arrays.asList("errormsg", "reviewgroup.name", "termreviewreson.name", "termreviewrsndesc",
                "supereval.name")) {
            assertFalse(removed, groupColumns.contains(removed));
        }
        // The group page keeps the employeeeval column with visibility 0 and has no column groups.
        assertEquals(0, ((ListColumn) groupPage.getListColumns().stream()
                .filter(column -> "employeeeval".equals(column.getListFieldKey())).findFirst().get()).getVisible());
        assertTrue(ReviewObjectDynamicColumnListTest.groupKeys(groupPage).isEmpty());
    }

    @Test
    public void toolbarFollowsActivityStateNodeAndPage() {
        // Object page: change group and preview map show; add and join are hidden.
        ListView objectPage = openGroup(group);
        assertTrue(objectPage.getVisible("changegroup"));
        assertFalse(objectPage.getVisible("addreviewobj"));
        assertFalse(objectPage.getVisible("joinreviewobj"));
        assertTrue(objectPage.getVisible("tblpreviewmap"));

        // Group page on a group node: add shows; terminate and preview map are hidden.
        ListView groupPage = open(group.getPkValue().toString(), "oatr_reviewgroup", "0");
        assertTrue(groupPage.getVisible("addreviewobj"));
        assertFalse(groupPage.getVisible("tblterminate"));
        assertFalse(groupPage.getVisible("tblpreviewmap"));

        // notjoin node: join shows; add and the HR export button are hidden.
        ListView notJoined = open("notjoin", "oatr_reviewgroup", "0");
        assertTrue(notJoined.getVisible("joinreviewobj"));
        assertFalse(notJoined.getVisible("addreviewobj"));
        assertFalse(notJoined.getVisible("tblexport_from_list_hr"));

        // Once the activity is in status C, add, join and the talent pool button are hidden on the
        // group page.
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        ListView ended = open(group.getPkValue().toString(), "oatr_reviewgroup", "0");
        assertFalse(ended.getVisible("addreviewobj"));
        assertFalse(ended.getVisible("joinreviewobj"));
        assertFalse(ended.getVisible("bartalentpool"));
    }

    @Test
    public void collaboratorGateRefusesToolbarClicksOnceTheUserIsNoCollaborator() {
        DynamicObject object = object("张三", group, "A");
        // Collaborator page on G1, whose only collaborator is user 1.
        ListView view = open(group.getPkValue().toString(), "oatr_colreviewgroup", "1");
        view.setSelectedRows(object.getPkValue());

        // As user 2, who is not a collaborator of G1, a delete click gets one confirm and the row
        // stays; a later tblclose click adds no further confirm.
        RequestContext.get().setCurrUserId(2L);
        view.itemClick("deleteobj", "delete");
        assertEquals(1, view.getConfirms().size());
        assertTrue(DataStore.exists("oatr_reviewobject", object.getPkValue()));
        view.itemClick("tblclose", null);
        assertEquals(1, view.getConfirms().size());

        // Back as user 1 the same delete runs and removes the row.
        RequestContext.get().setCurrUserId(1L);
        view.itemClick("deleteobj", "delete");
        assertFalse(DataStore.exists("oatr_reviewobject", object.getPkValue()));
    }

    @Test
    public void deleteIsRefusedForRowsOutsideTheCollaboratorsGroupsOrTheCreateOrg() {
        DynamicObject mine = object("本组", group, "A");
        // mine is in G1 (user 1) and others is in G2 (user 2). Deleting both as collaborator 1
        // raises one confirm and deletes neither row.
        DynamicObject others = object("他组", group("G2", 2L), "A");
        ListView collaboration = open(group.getPkValue().toString(), "oatr_colreviewgroup", "1");
        collaboration.setSelectedRows(mine.getPkValue(), others.getPkValue());
        collaboration.invokeOperation("delete");
        assertEquals(1, collaboration.getConfirms().size());
        assertTrue(DataStore.exists("oatr_reviewobject", mine.getPkValue()));

        // Limiting user 1's permitted orgs to a list without org makes the object page refuse to
        // delete a row of org.
        PermissionServiceHelper.setPermOrgs(1L, Collections.singletonList(-1L));
        ListView view = openGroup(group);
        view.setSelectedRows(mine.getPkValue());
        view.invokeOperation("delete");
        assertEquals(1, view.getConfirms().size());
        assertTrue(DataStore.exists("oatr_reviewobject", mine.getPkValue()));
    }

    @Test
    public void operationsOnRowsThatLeftTheirGroupOrOnAGoneActivityAreRefused() {
        // This object is in no group while the view is on G1, so change group treats it as gone.
        DynamicObject left = object("已移出", null, "A");
        ListView view = openGroup(group);
        view.setSelectedRows(left.getPkValue());
        view.invokeOperation("donothing_changegroup");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", last(view));

        // Once the activity is deleted, even a refresh is refused with the data-gone message.
        DataStore.delete("oatr_reviewactivity", activity.getPkValue());
        view.invokeOperation("refresh");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", last(view));
    }

    @Test
    public void terminateOpensTheTerminateDialogWithTheSelectionAndItsGroups() {
        // One object in status A and one in status D. Terminate with both selected opens the
        // dialog with the activity id, both ids, and G1 once as the group set.
        DynamicObject waiting = object("待启动", group, "A");
        DynamicObject ended = object("已结束", group, "D");
        ListView view = openGroup(group);
        view.setSelectedRows(waiting.getPkValue(), ended.getPkValue());
        view.invokeOperation("terminate");

        FormShowParameter shown = view.getLastShownForm();
        assertEquals("oatr_terminateobject", shown.getFormId());
        assertEquals(activity.getPkValue(), shown.getCustomParam("activityId"));
        FormView dialog = FormView.open(shown);
        assertEquals(Arrays.asList(waiting.getPkValue(), ended.getPkValue()), dialog.getFormShowParameter().getCustomParam("id"));
        assertEquals(Collections.singletonList(group.getPkValue()), ((JSONArray) dialog.getFormShowParameter()
                .getCustomParam("reviewGroupIdSet")).toJavaList(Long.class));

        // With only the D row selected, the object status check refuses. With the activity at C,
        // the activity check refuses even for the A row.
        view.setSelectedRows(ended.getPkValue());
        view.invokeOperation("terminate");
        assertEquals("error: 盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。", last(view));
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        view.setSelectedRows(waiting.getPkValue());
        view.invokeOperation("terminate");
        assertEquals("error: 盘点活动状态为“进行中”，才能终止盘点。", last(view));
    }

    @Test
    public void importsFollowTheActivityStatus() {
        ListView view = openGroup(group);
        // import_dim_result succeeds at status B and is refused at A, while
        // import_evaluation_result still succeeds at A. At C, importobjdata fails and a refresh
        // has been invoked.
        assertTrue(view.invokeOperation("import_dim_result").isSuccess());
        activity.set("activitystatus", "A");
        DataStore.save(activity);
        assertFalse(view.invokeOperation("import_dim_result").isSuccess());
        assertEquals("error: 盘点活动状态为“进行中”，才能导入。", last(view));
        assertTrue(view.invokeOperation("import_evaluation_result").isSuccess());
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        assertFalse(view.invokeOperation("importobjdata").isSuccess());
        assertTrue(view.getInvokedOperations().contains("refresh"));
    }

    /**
     * Builds the single row the recommend dialog returns. It is an ArrayList so that a second row
     * can be appended.
     */
    private List<Map<String, Object>> recommendation(DynamicObject object, DynamicObject pool) {
        Map<String, Object> row = new HashMap<>();
        row.put("reviewObjectId", object.getPkValue());
        row.put("talentFileId", object.getLong("talentfile.id"));
        row.put("reviewObjName", object.getString("name"));
        row.put("recommendPoolId", pool.getPkValue());
        row.put("recommendPoolName", pool.getString("name"));
        row.put("recommendReason", "绩效优秀");
        return new ArrayList<>(Collections.singletonList(row));
    }

    @Test
    public void recommendSyncsRowsStillInAGroupToThePoolAndReportsRefusedRowsWithTheirReasons() {
        // object stays in G1, left is in no group, and gone is in G1 but is deleted later.
        DynamicObject object = object("张三", group, "A");
        DynamicObject left = object("李四", null, "A");
        DynamicObject gone = object("王五", group, "A");
        DynamicObject pool = save("tdcs_talentpool", "name", "储备池A");
        ListView view = openGroup(group);
        view.setSelectedRows(object.getPkValue(), left.getPkValue());
        view.invokeOperation("recommendtalent");
        // Only the row still in a group is passed to the dialog in reviewObjectIds; left is
        // reported in a tip as possibly deleted.
        assertEquals("[" + object.getPkValue() + "]", shown(view, "oatr_recommendtalent").getCustomParam("reviewObjectIds"));
        FormView dialog = FormView.open(shown(view, "oatr_recommendtalent"));
        dialog.returnDataToParent(recommendation(object, pool));
        dialog.close();

        assertTrue(view.getNotifications().contains("tip: “李四”数据已不存在，可能被其他人删除了。"));
        assertEquals("success: 推荐至储备池成功。", last(view));
        List<DynamicObject> stored = DataStore.loadAll("tdcs_recommendtalent");
        assertEquals(1, stored.size());
        // The stored recommendation holds the employee id as a string, the chosen pool and the
        // object's org.
        assertEquals(String.valueOf(object.getLong("talentfile.employee.id")), stored.get(0).getString("employee"));
        assertEquals(pool.getPkValue(), stored.get(0).getLong("recommendintopool.id"));
        assertEquals(org.getPkValue(), stored.get(0).getLong("org.id"));

        List<Map<String, Object>> again = recommendation(object, pool);
        again.addAll(recommendation(gone, pool));
        // gone is deleted after the dialog opens, so its row fails when the dialog returns. The
        // earlier row fails as already in that pool. The result is 2 sent, 0 succeeded and 2
        // failed, with nothing new stored.
        view.setSelectedRows(object.getPkValue(), gone.getPkValue());
        view.invokeOperation("recommendtalent");
        dialog = FormView.open(shown(view, "oatr_recommendtalent"));
        DataStore.delete("oatr_reviewobject", gone.getPkValue());
        dialog.returnDataToParent(again);
        dialog.close();

        String message = last(view);
        assertTrue(message, message.startsWith("message: 共发送2条数据至储备池，成功0个，失败2个。"));
        assertTrue(message, message.contains("“王五”推荐至储备池“储备池A”失败。原因：数据已不存在，无法继续操作，请刷新页面。。"));
        assertTrue(message, message.contains("“张三”推荐至储备池“储备池A”失败。原因：该员工已被推荐至此储备池。。"));
        assertEquals(1, DataStore.loadAll("tdcs_recommendtalent").size());
    }

    @Test
    public void previewMapOpensForTheSelectionOnceTheActivityRuns() {
        // Object in status B. Preview map passes the selection as both the selected and the
        // successful object ids. With the activity at A, it is refused.
        DynamicObject object = object("张三", group, "B");
        ListView view = openGroup(group);
        view.setSelectedRows(object.getPkValue());
        view.invokeOperation("previewmap");
        FormShowParameter shown = view.getLastShownForm();
        assertEquals("oatr_previewmap", shown.getFormId());
        assertEquals(Collections.singletonList(object.getPkValue()), shown.getCustomParam("selectReviewObjIds"));
        assertEquals(Collections.singletonList(object.getPkValue()), shown.getCustomParam("successReviewObjIds"));

        activity.set("activitystatus", "A");
        DataStore.save(activity);
        view.invokeOperation("previewmap");
        assertEquals("error: 请先启动活动，才能查看宫格分布。", last(view));
    }

    @Test
    public void clickingTheNameShowsTheTalentPortraitOfTheRowsEmployee() {
        DynamicObject object = object("张三", group, "A");
        ListView view = openGroup(group);
        view.clickHyperLink(object.getPkValue(), "name");

        // The portrait gets the person and employee of the row's talent file and the scene number
        // OATR_1010_S.
        FormShowParameter portrait = view.getLastShownForm();
        assertEquals("hrti_talentportrait", portrait.getFormId());
        assertEquals(object.get("talentfile.person.id"), portrait.getCustomParam("person"));
        assertEquals(object.get("talentfile.employee.id"), portrait.getCustomParam("employee"));
        assertEquals("OATR_1010_S", portrait.getCustomParam("sceneNumber"));

        // With the file's employee cleared the link gives an error. Once the object is deleted it
        // gives a tip, not an error.
        DynamicObject file = DataStore.load("tdcs_talentfile", object.getLong("talentfile.id"));
        file.set("employee", null);
        DataStore.save(file);
        view.clickHyperLink(object.getPkValue(), "name");
        assertEquals("error: 未找到该员工的人才画像。", last(view));

        DataStore.delete("oatr_reviewobject", object.getPkValue());
        view.clickHyperLink(object.getPkValue(), "name");
        assertEquals("tip: 数据已不存在，无法继续操作，请刷新页面。", last(view));
    }

    @Test
    public void collaboratorLinksOpenOnlyRowsOfTheirGroupsAndNotJoinedRows() {
        // others is in G2, whose collaborator is user 2, so as collaborator 1 its number link is
        // refused and nothing opens. A not-joined row under notjoin opens with no notification.
        DynamicObject others = object("他组", group("G2", 2L), "A");
        DynamicObject notJoined = object("未加入", null, "E");
        ListView view = open(group.getPkValue().toString(), "oatr_colreviewgroup", "1");
        view.clickHyperLink(others.getPkValue(), "number");
        assertEquals("error: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", last(view));
        assertTrue(view.getShownForms().isEmpty());

        ListView notJoinedNode = open("notjoin", "oatr_colreviewgroup", "1");
        notJoinedNode.clickHyperLink(notJoined.getPkValue(), "number");
        assertNull(last(notJoinedNode));
        assertNotNull(notJoinedNode.getLastShownForm());
    }
}
