/*
 * Drives the calibration session list opened for one activity. The list keeps only that activity's
 * sessions, sorts them by modify time with the newest first, and shows a map name and an adjusted
 * count. In collaborator mode ("1") it shows only sessions the current user organizes and stops
 * users whose collaborator row no longer qualifies. The activity status decides whether new and
 * delete are allowed. Online calibration opens one detail tab per session. activityWithMap sets
 * the activity and dimension fields that session and openSessions read, so each test calls it
 * first.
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

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class CalibrateSessionListTest extends HostTestSupport {
    /**
     * Milliseconds in one day. It turns the day arguments into modify times.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private DynamicObject activity;
    private DynamicObject performance;
    private DynamicObject potential;

    private long activityWithMap(String status) {
        performance = save("oatr_reviewdimension", "name", "业绩");
        potential = save("oatr_reviewdimension", "name", "潜力");
        activity = save("oatr_reviewactivity", "name", "2026 review", "activitystatus", status);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", performance);
        map.set("yaxisdim", potential);
        DataStore.save(activity);
        return map.getLong("id");
    }

    /**
     * The modify time is the given day times DAY, which fixes the list order. Each organizer id
     * becomes a bos_user reference in its own organizers row.
     */
    private DynamicObject session(String name, String status, long day, Long... organizers) {
        DynamicObject session = save("oatr_calibratesession", "name", name, "calibratestatus", status,
                "reviewactivity", activity, "modifytime", new Date(day * DAY));
        DynamicObjectCollection rows = session.getDynamicObjectCollection("organizers");
        for (Long organizer : organizers) {
            rows.addNew().set("fbasedataid", DataStore.loadReference("bos_user", organizer));
        }
        DataStore.save(session);
        return session;
    }

    /**
     * Only the bill form id is set. A collaboration flag of "1" switches the list to
     * organizer-only rows and collaborator checks.
     */
    private ListView openSessions(String collaborationFlag) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("oatr_calibratesession");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        return ListView.open(parameter);
    }

    private static List<String> names(ListView list) {
        return list.getListData().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    /**
     * Saves a separate group for the activity with one collaborator row. The tests use colstatus
     * "1" for a user who keeps the role and "0" for one who lost it.
     */
    private static void collaborator(DynamicObject activity, long userId, String status) {
        DynamicObject group = save("oatr_reviewgroup", "name", "g", "reviewactivity", activity);
        DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
        row.set("collaborator", DataStore.loadReference("bos_user", userId));
        row.set("colstatus", status);
        DataStore.save(group);
    }

    @Test
    public void listsTheActivitysSessionsNewestFirstWithMapNameAndAdjustedCount() {
        long mapId = activityWithMap("B");
        DynamicObject older = session("older", "B", 2);
        // Older stores its axes swapped, so its cell shows "潜力+业绩", built from the session's own
        // dimensions. Newer stores no axes and shows the map's "业绩+潜力".
        older.set("talentmap", String.valueOf(mapId));
        older.set("xaxisdim", potential);
        older.set("yaxisdim", performance);
        DataStore.save(older);
        DynamicObject newer = session("newer", "A", 5);
        newer.set("talentmap", String.valueOf(mapId));
        DataStore.save(newer);
        // Only the first row counts as adjusted. It has before 01-1 and result 02-1; the second
        // keeps 01-1 and the third has an empty result. Older therefore shows 1, and newer, with
        // no rows, shows 0.
        save("oatr_onlinecalibration", "calibratesession", older, "calibratebefore", "01-1", "calibrateresult", "02-1");
        save("oatr_onlinecalibration", "calibratesession", older, "calibratebefore", "01-1", "calibrateresult", "01-1");
        save("oatr_onlinecalibration", "calibratesession", older, "calibratebefore", "01-1", "calibrateresult", "");
        DynamicObject otherActivity = save("oatr_reviewactivity", "name", "other", "activitystatus", "B");
        // This session belongs to another activity and must not be listed.
        save("oatr_calibratesession", "name", "elsewhere", "reviewactivity", otherActivity);

        ListView list = openSessions("0");

        assertEquals(Arrays.asList("newer", "older"), names(list));
        assertEquals("业绩+潜力", list.getCellText(0, "talentmap"));
        assertEquals("潜力+业绩", list.getCellText(1, "talentmap"));
        assertEquals("0", list.getCellText(0, "adjustnum"));
        assertEquals("1", list.getCellText(1, "adjustnum"));
        // While the activity is in status B the list never sets tblnew's visibility, so the value
        // is null.
        assertNull(list.getVisible("tblnew"));
    }

    @Test
    public void aCollaboratorSeesOnlyTheSessionsHeOrganizes() {
        activityWithMap("B");
        session("mine", "A", 1, 7L);
        session("theirs", "A", 2, 8L);
        // User 7 organizes only "mine". With flag "1" the list drops "theirs", which user 8
        // organizes.
        RequestContext.get().setCurrUserId(7L);

        assertEquals(Arrays.asList("mine"), names(openSessions("1")));
    }

    @Test
    public void anEndedActivityHidesNewAndDeleteAndRefusesThem() {
        activityWithMap("C");
        DynamicObject session = session("s", "A", 1);
        ListView list = openSessions("0");

        // For an activity with status "C", new and delete are hidden. A click anyway is refused
        // with errors saying the activity must be "进行中" to delete or add, and the session stays.
        assertFalse(list.getVisible("tbldel"));
        assertFalse(list.getVisible("tblnew"));
        list.setSelectedRows(session.getPkValue());
        ((Control) list.getControl("tbldel")).click();
        assertEquals("error: 盘点活动状态为“进行中”，才能删除校准会。", list.getNotifications().get(0));
        assertTrue(DataStore.exists("oatr_calibratesession", session.getPkValue()));
        ((Control) list.getControl("tblnew")).click();
        assertEquals("error: 盘点活动状态为“进行中”，才能新增校准会。", list.getNotifications().get(1));
    }

    @Test
    public void aNotStartedActivityRefusesNewButAllowsDelete() {
        activityWithMap("A");
        DynamicObject session = session("s", "A", 1);
        ListView list = openSessions("0");

        // Status "A" also refuses new with the same error. Delete is allowed and removes the
        // session.
        list.invokeOperation("new");
        assertEquals("error: 盘点活动状态为“进行中”，才能新增校准会。", list.getNotifications().get(0));
        list.setSelectedRows(session.getPkValue());
        list.invokeOperation("delete");
        assertFalse(DataStore.exists("oatr_calibratesession", session.getPkValue()));
    }

    @Test
    public void onlineCalibrationOpensTheDetailPageOnceAndForgetsItWhenClosed() {
        activityWithMap("B");
        DynamicObject session = session("sales", "B", 1);
        ListView list = openSessions("0");
        list.setSelectedRows(session.getPkValue());

        // Opens oatr_onlinecaldetail in a main new tab. The caption is the activity name, "-", and
        // the session name ("2026 review-sales"). The session id is passed as a string, and the
        // invoke option carries the collaboration flag.
        list.invokeOperation("onlinecalibratese");
        FormShowParameter detail = list.getLastShownForm();
        assertEquals("oatr_onlinecaldetail", detail.getFormId());
        assertEquals(ShowType.MainNewTabPage, detail.getOpenStyle().getShowType());
        assertEquals("2026 review-sales", detail.getCaption());
        assertEquals(String.valueOf(session.getPkValue()), detail.getCustomParam("calSessionId"));
        assertEquals(activity.getPkValue(), detail.getCustomParam("activityId"));
        assertEquals("0", list.getInvokedOption("onlinecalibratese").getVariableValue("collaboration_flag"));

        // A second call for the same session returns the same page id, so the open tab is reused.
        list.invokeOperation("onlinecalibratese");
        assertEquals(detail.getPageId(), list.getLastShownForm().getPageId());

        // Once that page is closed, the next call gets a new page id.
        FormView page = FormView.open(detail);
        page.close();
        list.invokeOperation("onlinecalibratese");
        assertFalse(detail.getPageId().equals(list.getLastShownForm().getPageId()));
    }

    @Test
    public void onlineCalibrationNeedsItsQueryPermission() {
        activityWithMap("B");
        DynamicObject session = session("sales", "B", 1);
        // Turns off one function permission of user 1 on oatr_onlinecalibration. Online
        // calibration is then refused with an error, and no form is shown.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_onlinecalibration", "47150e89000000ac", false);
        ListView list = openSessions("0");
        list.setSelectedRows(session.getPkValue());

        list.invokeOperation("onlinecalibratese");

        assertTrue(list.getNotifications().get(0).startsWith("error: 无“在线校准”的“"));
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void aCollaboratorWhoLostTheRoleIsStopped() {
        activityWithMap("B");
        DynamicObject session = session("sales", "B", 1, 7L);
        // User 7's collaborator row has colstatus "0". Both online calibration and the name link
        // raise the same confirm, saying the user's permission changed and the page must be
        // refreshed or reopened. No form opens.
        collaborator(activity, 7L, "0");
        RequestContext.get().setCurrUserId(7L);
        ListView list = openSessions("1");
        list.setSelectedRows(session.getPkValue());

        list.invokeOperation("onlinecalibratese");
        list.clickHyperLink(session.getPkValue(), "name");

        assertEquals(2, list.getConfirms().size());
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", list.getConfirms().get(0).message);
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    public void openingASessionChecksTheOrganizerAndOpensEndedOnesInView() {
        activityWithMap("B");
        DynamicObject ended = session("ended", "C", 1, 7L);
        DynamicObject others = session("others", "A", 2, 8L);
        collaborator(activity, 7L, "1");
        RequestContext.get().setCurrUserId(7L);
        ListView list = openSessions("1");

        // An ended session (status "C") that user 7 organizes opens in VIEW. Its caption is the
        // session name, and it receives the activity id and flag "1".
        list.clickHyperLink(ended.getPkValue(), "name");
        BillShowParameter bill = (BillShowParameter) list.getLastShownForm();
        assertEquals(OperationStatus.VIEW, bill.getStatus());
        assertEquals("ended", bill.getCaption());
        assertEquals(activity.getPkValue(), bill.getCustomParam("activityId"));
        assertEquals("1", bill.getCustomParam("collaboration_flag"));

        // User 7 does not organize "others", so the link is refused with an error saying only
        // activity managers and session organizers may open the details. The count of shown forms
        // stays at one.
        list.clickHyperLink(others.getPkValue(), "name");
        assertEquals("error: 只有活动管理用户及校准会组织者可进入详情页。", list.getNotifications().get(0));
        assertEquals(1, list.getShownForms().size());
    }
}
