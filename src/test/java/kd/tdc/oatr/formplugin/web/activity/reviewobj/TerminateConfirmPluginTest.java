/*
 * Exercises the form that terminates review objects. openConfirm builds an org and an activity,
 * opens an object list, and shows oatr_terminateobject from it with the object ids and activity
 * id. It then fills in a reason and a description. OK sets reviewstatus to E on each allowed
 * object, stores the reason, notifies and refreshes the list, and closes the form, while cancel
 * only closes it. A lost collaborator group or a lost org stops the operation with a confirm
 * message, and the F7 list honours a data rule.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class TerminateConfirmPluginTest extends HostTestSupport {
    /**
     * These fields are replaced on every openConfirm call, so after a second call they refer to
     * the newest org, activity and list.
     */
    private DynamicObject org;
    private DynamicObject activity;
    private ListView list;

    private FormView openConfirm(String collaborationFlag, Object... objects) {
        org = save("bos_org", "name", "HQ");
        activity = save("oatr_reviewactivity", "name", "2026", "createorg", org.getPkValue());
        list = ReviewObjectDynamicColumnListTest.openObjectList(activity.getPkValue(), "alreadyjoin", "oatr_reviewobject");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_terminateobject");
        parameter.setCustomParam("id", Arrays.asList(objects));
        parameter.setCustomParam("activityId", activity.getLong("id"));
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        // Showing the form from the list makes that list receive the notifications and the
        // refresh.
        list.showForm(parameter);
        FormView view = FormView.open(parameter);
        view.getModel().setValue("termreviewreson", "resigned");
        view.getModel().setValue("desc", "left in May");
        return view;
    }

    private static String status(DynamicObject object) {
        return DataStore.load("oatr_reviewobject", object.getPkValue()).getString("reviewstatus");
    }

    @Test
    public void okTerminatesTheObjectsWithTheReasonAndRefreshesTheList() {
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann", "reviewstatus", "B");
        // Status C is terminated like B, and both end as E.
        DynamicObject bob = save("oatr_reviewobject", "name", "Bob", "reviewstatus", "C");
        FormView view = openConfirm("0", ann.getLong("id"), bob.getLong("id"));
        view.<Control>getControl("btn_ok").click();

        assertEquals("E", status(ann));
        assertEquals("E", status(bob));
        DynamicObject stored = DataStore.load("oatr_reviewobject", bob.getPkValue());
        assertEquals("resigned", stored.getString("termreviewreson"));
        // The desc value is stored in termreviewrsndesc.
        assertEquals("left in May", stored.getString("termreviewrsndesc"));
        assertTrue(list.getNotifications().contains("success: 终止成功。"));
        assertEquals(Collections.singletonList("refresh"), list.getInvokedOperations());
        assertTrue(view.isClosed());

        DynamicObject cal = save("oatr_reviewobject", "name", "Cal", "reviewstatus", "B");
        FormView cancelled = openConfirm("0", cal.getLong("id"));
        cancelled.<Control>getControl("btn_cancel").click();
        assertTrue(cancelled.isClosed());
        // Cancel closes the form without touching the status.
        assertEquals("B", status(cal));
    }

    @Test
    public void aPartlyRefusedTerminationShowsTheResultAndStoresTheReasonOnlyOnTheTerminated() {
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann", "reviewstatus", "B");
        DynamicObject ended = save("oatr_reviewobject", "name", "Bob", "reviewstatus", "E");
        FormView view = openConfirm("0", ann.getLong("id"), ended.getLong("id"));
        view.<Control>getControl("btn_ok").click();

        assertEquals("resigned", DataStore.load("oatr_reviewobject", ann.getPkValue()).getString("termreviewreson"));
        // Bob was already E, so his reason stays empty while Ann's is stored. The list is still
        // refreshed and its first notification is the error result.
        assertEquals("", DataStore.load("oatr_reviewobject", ended.getPkValue()).getString("termreviewreson"));
        assertEquals(Collections.singletonList("refresh"), list.getInvokedOperations());
        assertTrue(list.getNotifications().get(0).startsWith("result error: "));
        assertTrue(view.isClosed());
    }

    @Test
    public void aCollaboratorWhoLostAGroupOrAUserWhoLostTheOrgTerminatesNothing() {
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann", "reviewstatus", "B");
        FormView view = openConfirm("1", ann.getLong("id"));
        // Only kept lists user 1 as an active collaborator. Passing both group ids in
        // reviewGroupIdSet therefore fails the permission check on lost.
        DynamicObject kept = save("oatr_reviewgroup", "name", "kept", "reviewactivity", activity.getPkValue());
        kept.getDynamicObjectCollection("entryentity").addNew().set("collaborator", 1L);
        kept.getDynamicObjectCollection("entryentity").get(0).set("colstatus", "1");
        DataStore.save(kept);
        DynamicObject lost = save("oatr_reviewgroup", "name", "lost", "reviewactivity", activity.getPkValue());
        view.getFormShowParameter().setCustomParam("reviewGroupIdSet", new JSONArray(Arrays.asList(kept.getLong("id"), lost.getLong("id"))));
        view.<Control>getControl("btn_ok").click();
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", view.getConfirms().get(0).message);
        assertEquals("B", status(ann));

        FormView orgLost = openConfirm("0", ann.getLong("id"));
        // User 1 gets only an org other than the activity's creating org, so the data-permission
        // check refuses and the form stays open.
        PermissionServiceHelper.setPermOrgs(1L, Collections.singletonList(org.getLong("id") + 1));
        orgLost.<Control>getControl("btn_ok").click();
        assertEquals("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", orgLost.getConfirms().get(0).message);
        assertEquals("B", status(ann));
        assertFalse(orgLost.isClosed());
    }

    @Test
    public void theObjectF7ListShowsOnlyTheRowsOfTheUsersDataRule() {
        save("oatr_reviewobject", "name", "Ann");
        save("oatr_reviewobject", "name", "Bob");
        // Only the row matching user 1's data rule may appear in the F7 list.
        PermissionServiceHelper.setDataRule(1L, "oatr_reviewobject", new QFilter("name", "=", "Bob"));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("oatr_reviewobjectf7");
        ListView f7 = ListView.open(parameter);
        assertEquals(1, f7.getRows().size());
        assertEquals("Bob", f7.getRows().get(0).getString("name"));
    }
}
