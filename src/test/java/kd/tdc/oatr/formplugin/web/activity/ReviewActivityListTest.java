/*
 * Checks the review activity list and the collaborator activity list: row order and counts, the
 * operation column of each row, batch start and end, opening the group, process and calibration
 * pages, number and count links, and the collaborator filters. Each test stores activities with
 * their groups and objects through the inherited helpers. It then opens a list view, selects rows
 * or clicks cells, and asserts on rows, cell texts, the last shown form and the reported messages.
 * The helpers open each list with its bill form, reload an activity's stored status and collect
 * the visible operation keys of a row.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ReviewActivityListTest extends ActivityTestSupport {

    private static ListView openActivityList() {
        return openList("oatr_reviewactivitylist", "oatr_reviewactivity");
    }

    private static ListView openColList() {
        return openList("oatr_colreviewactivitylist", "oatr_colreviewactivity");
    }

    /**
     * Reads the status from a fresh load, so the check sees what the list operations stored rather
     * than the in-memory record.
     */
    private static String status(DynamicObject activity) {
        return DataStore.load("oatr_reviewactivity", activity.getPkValue()).getString("activitystatus");
    }

    /**
     * The operation column cell holds a list of items; only the visible ones are kept, in column
     * order, by operation key.
     */
    @SuppressWarnings("unchecked")
    private static List<String> visibleOps(ListView list, int row) {
        return ((List<OperationColItem>) list.getCellText(row, "operatecolumn")).stream()
                .filter(OperationColItem::isVisible).map(OperationColItem::getOperationKey).collect(Collectors.toList());
    }

    /**
     * Trace: going was modified at 2000 ms and waiting at 1000 ms, so going comes first. Its
     * object count is the text "0", while waiting's two objects show as the Long 2.
     */
    @Test
    public void listShowsNewestFirstWithObjectCountsAndOnlyTheGroupPageForWaitingActivities() {
        DynamicObject waiting = save("oatr_reviewactivity", "name", "w", "activitystatus", "A", "modifytime", new Date(1000L));
        DynamicObject going = save("oatr_reviewactivity", "name", "g", "activitystatus", "B", "modifytime", new Date(2000L));
        object(waiting, null, "o1");
        object(waiting, null, "o2");

        ListView list = openActivityList();

        assertEquals(Arrays.asList(going.getLong("id"), waiting.getLong("id")),
                list.getRows().stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        assertEquals("0", list.getCellText(0, "reviewpernum"));
        assertEquals(2L, list.getCellText(1, "reviewpernum"));
        // The status B row offers the group, process and calibration pages; the status A row
        // offers only the group page.
        assertEquals(Arrays.asList("openreviewgroup", "openreviewprocess", "opencalibratesession"), visibleOps(list, 0));
        assertEquals(Arrays.asList("openreviewgroup"), visibleOps(list, 1));
    }

    @Test
    public void newIsRefusedByTheLicence() {
        ListView list = openActivityList();

        assertFalse(list.invokeOperation("new").isSuccess());
        // In this environment the licence check fails, so new is refused with a licence error
        // before any form opens.
        assertEquals("error: 许可校验不通过：未连接许可服务。", last(list));
    }

    @Test
    public void startLeavesOutActivitiesThatCannotStartOnceTheUserConfirms() {
        DynamicObject waiting = activity("w", "A");
        DynamicObject ended = activity("e", "C");
        ListView list = openActivityList();
        list.setSelectedRows(waiting.getPkValue(), ended.getPkValue());

        // With a mix of selected activities, start does not run at once; it fails and shows a
        // confirm form carrying the fail messages and the ids that may start.
        assertFalse(list.invokeOperation("start").isSuccess());
        FormShowParameter confirm = list.getLastShownForm();
        assertEquals(Arrays.asList("e：当前状态不允许启动。"), confirm.getCustomParam("failMessages"));
        FormView popup = FormView.open(confirm);
        // Returning passIds and pressing OK starts only those ids, so waiting moves to B and ended
        // stays at C.
        popup.returnDataToParent(confirm.getCustomParam("passIds"));
        popup.invokeOperation("btnok");

        assertEquals("B", status(waiting));
        assertEquals("C", status(ended));
        list.setSelectedRows(waiting.getPkValue());
        assertTrue(list.invokeOperation("end").isSuccess());
        assertEquals("C", status(waiting));
    }

    /**
     * The group page's id is stored under a key built from bill form id, operation key and record
     * pk, so the bill opened from the list reuses the same page.
     */
    @Test
    public void groupPageOpensOnceAndTheBillReusesItsPage() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "B", "createorg", org("01"));
        ListView list = openActivityList();
        list.setSelectedRows(activity.getPkValue());

        list.invokeOperation("openreviewgroup");
        ListShowParameter page = (ListShowParameter) list.getLastShownForm();
        assertEquals("oatr_reviewobjecttreelist", page.getFormId());
        assertEquals("oatr_reviewobject", page.getBillFormId());
        assertEquals("a-盘点对象及分组", page.getCaption());
        assertEquals("0", page.getCustomParam("collaboration_flag"));
        assertEquals("oatr_reviewgroup", page.getCustomParam("openKey"));
        assertEquals(activity.getLong("createorg.id"), page.<Long>getCustomParam("createorg").longValue());
        // For a pk of 100 the key would be oatr_reviewactivityopenreviewgroup100.
        String key = "oatr_reviewactivityopenreviewgroup" + activity.getPkValue();
        assertEquals(page.getPageId(), list.getFormShowParameter().getCustomParam(key));

        list.clickHyperLink(activity.getPkValue(), "number");
        FormShowParameter billParameter = list.getLastShownForm();
        // The number link passes the key and page id on to the bill, whose group button then shows
        // that page again instead of a new one.
        assertEquals(page.getPageId(), billParameter.getCustomParam(key));
        FormView bill = FormView.open(billParameter);
        ((Control) bill.getControl("openreviewgroup")).click();
        assertEquals(page.getPageId(), bill.getLastShownForm().getPageId());
        ((Control) bill.getControl("openreviewprocess")).click();
        assertEquals("bos_templatetreelist", bill.getLastShownForm().getFormId());
        assertEquals("a-盘点过程", bill.getLastShownForm().getCaption());
    }

    @Test
    public void reviewProcessAndGroupPagesOpenOnTheirFirstNodeWithItsColumnsAndFilters() {
        DynamicObject potential = save("oatr_reviewdimension", "name", "潜力");
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "B", "createorg", org("01"));
        // One talent map entry with the potential dimension on both axes, so the process list gets
        // a column for it.
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", potential);
        map.set("yaxisdim", potential);
        DataStore.save(activity);
        object(activity, group(activity, "G1"), "o1");
        ListView list = openActivityList();
        list.setSelectedRows(activity.getPkValue());

        list.invokeOperation("openreviewprocess");
        ListView process = ListView.open((ListShowParameter) list.getLastShownForm());
        assertEquals("alreadyjoin", process.getFormShowParameter().getCustomParam("nodeId"));
        List<String> keys = process.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
        // Besides the group and error columns, the map adds a column keyed af_ plus the map
        // entry's id.
        assertTrue(keys.containsAll(Arrays.asList("reviewgroup.name", "errormsg", "af_" + map.getLong("id"))));
        assertEquals("o1", process.getRows().get(0).getString("name"));

        list.invokeOperation("openreviewgroup");
        ListView groups = ListView.open((ListShowParameter) list.getLastShownForm());
        FilterColumn status = groups.getCommonFilterColumns().get(0);
        assertEquals("reviewstatus", status.getFieldName());
        // The group page's first common filter is on review status and is preset with four default
        // values.
        assertEquals(4, status.getDefaultValues().length);
    }

    @Test
    public void pageWithoutQueryPermissionIsNotOpened() {
        DynamicObject activity = activity("a", "B");
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_calibratesession", "47150e89000000ac", false);
        ListView list = openActivityList();
        list.setSelectedRows(activity.getPkValue());

        list.invokeOperation("opencalibratesession");

        // Without query permission the list reports an error that names the missing query right,
        // and no form is shown.
        assertTrue(last(list).startsWith("error: 无“"));
        assertTrue(last(list).contains("查询"));
        assertNull(list.getLastShownForm());
    }

    @Test
    public void collaboratorCountOpensThePopupAndNumberLinksCheckTheActivity() {
        DynamicObject withCollaborators = save("oatr_reviewactivity", "name", "a", "activitystatus", "A", "collaboratornum", 2);
        DynamicObject ended = activity("e", "C");
        DynamicObject gone = activity("x", "A");
        ListView list = openActivityList();

        list.clickRow(withCollaborators.getPkValue(), "collaboratornum");
        FormShowParameter popup = list.getLastShownForm();
        assertEquals("oatr_collaboratorpopup", popup.getFormId());
        assertEquals("a_协作人", popup.getCaption());
        assertEquals(withCollaborators.getPkValue(), popup.getCustomParam("reviewactivity"));
        list.clickHyperLink(withCollaborators.getPkValue(), "collaboratornum");
        // The hyperlink on the same count cell adds no second form, so only the row-click popup is
        // shown.
        assertEquals(1, list.getShownForms().size());

        list.clickHyperLink(ended.getPkValue(), "number");
        // For an ended activity, the number link runs the view operation.
        assertEquals("view", list.getInvokedOperations().get(list.getInvokedOperations().size() - 1));
        DataStore.delete("oatr_reviewactivity", gone.getPkValue());
        list.clickHyperLink(gone.getPkValue(), "number");
        // For a deleted activity, the number link gives a tip, and the form count stays at one.
        assertEquals("tip: 数据已不存在，无法继续操作，请刷新页面。", last(list));
        assertEquals(1, list.getShownForms().size());
    }

    /**
     * The create org filter of the collaborator list must offer each org of the collaborated
     * activities once.
     */
    @Test
    public void collaboratorListOffersTheCreateOrgOfCollaboratedActivitiesOnce() {
        DynamicObject org1 = org("01");
        DynamicObject mine = save("oatr_reviewactivity", "name", "m", "activitystatus", "A", "createorg", org1);
        DynamicObject other = save("oatr_reviewactivity", "name", "o", "activitystatus", "A", "createorg", org("02"));
        group(mine, "g1", 1L, "1");
        group(other, "g2", 1L, "0");
        group(save("oatr_reviewactivity", "name", "m2", "activitystatus", "A", "createorg", org1), "g3", 1L, "1");
        group(save("oatr_reviewactivity", "name", "m3", "activitystatus", "A", "createorg", org1), "g4", 1L, "1");

        ListView list = openColList();

        FilterColumn createOrg = list.getCommonFilterColumns().get(0);
        assertEquals(Arrays.asList(String.valueOf(org1.getPkValue())),
                createOrg.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // The F7 of the create org filter is limited by a filter that includes org1's id.
        assertTrue(list.openFilterF7("createorg.name").getCustomQFilters().get(0).toString().contains(String.valueOf(org1.getPkValue())));
        assertEquals(4, list.getRows().size());
    }

    @Test
    public void collaboratorListOpensOnlyActivitiesTheUserStillCollaboratesOn() {
        DynamicObject mine = activity("m", "B");
        DynamicObject other = activity("o", "B");
        group(mine, "g1", 1L, "1");
        ListView list = openColList();

        list.clickHyperLink(other.getPkValue(), "number");
        // User 1 is in no group of other, so its number link gives the permission-changed confirm
        // and the group page does not open.
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", lastConfirm(list));
        assertTrue(list.getShownForms().isEmpty());
        list.setSelectedRows(other.getPkValue());
        list.invokeOperation("openreviewgroup");
        assertTrue(list.getShownForms().isEmpty());

        list.setSelectedRows(mine.getPkValue());
        list.invokeOperation("openreviewgroup");
        ListShowParameter page = (ListShowParameter) list.getLastShownForm();
        // On the collaborator list the page gets collaboration_flag 1 and openKey
        // oatr_colreviewgroup, against 0 and oatr_reviewgroup on the main list.
        assertEquals("1", page.getCustomParam("collaboration_flag"));
        assertEquals("oatr_colreviewgroup", page.getCustomParam("openKey"));
        list.clickHyperLink(mine.getPkValue(), "number");
        assertEquals(page.getPageId(), list.getLastShownForm().getCustomParam("oatr_colreviewactivityopenreviewgroup" + mine.getPkValue()));
    }

    /**
     * The activity F7 of the collaborator entity must list only activities where the current user
     * has an active group entry.
     */
    @Test
    public void activityF7OffersOnlyActivitiesWhereTheUserIsAnActiveCollaborator() {
        DynamicObject stopped = activity("s", "B");
        DynamicObject active = activity("a", "B");
        activity("n", "B");
        group(stopped, "研发组", 8L, "0", 9L, "1");
        group(active, "g", 8L, "1");
        // Trace for user 8: stopped has flag 0 for user 8 and is left out even though user 9 is
        // active there; n has no group; only active passes.
        RequestContext.get().setCurrUserId(8L);

        ListView f7 = ListView.open(ShowFormHelper.createShowListForm("oatr_colreviewactivity", false));

        assertEquals(Arrays.asList(active.getLong("id")), f7.getRows().stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }
}
