/*
 * Checks the online calibration detail page. Opening it for a session takes a bos_datalock row for
 * the current user and stays in EDIT, or drops to VIEW with a message when another user holds the
 * lock. Either way it embeds the calibration list, passing the session's state as custom
 * parameters. Closing releases the lock. Without a session id, nothing is locked or embedded. The
 * current user is switched through RequestContext; user 1 is the starting user the assertions
 * expect.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class OnlineCalibrationDetailPluginTest extends HostTestSupport {

    /**
     * The activity is always in status B, and only the session status varies. talentmap "7001" is
     * only checked as passed through to the list.
     */
    private static DynamicObject session(String status) {
        DynamicObject activity = save("oatr_reviewactivity", "name", "2026 review", "activitystatus", "B");
        DynamicObject x = save("oatr_reviewdimension", "name", "业绩");
        DynamicObject y = save("oatr_reviewdimension", "name", "潜力");
        return save("oatr_calibratesession", "name", "sales session", "calibratestatus", status, "talentmap", "7001",
                "reviewactivity", activity, "xaxisdim", x, "yaxisdim", y);
    }

    private static FormView openDetail(DynamicObject session) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_onlinecaldetail");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("activityId", session.getLong("reviewactivity.id"));
        parameter.setCustomParam("calSessionId", String.valueOf(session.getPkValue()));
        parameter.setCustomParam("collaboration_flag", "0");
        return FormView.open(parameter);
    }

    /**
     * Each lock is one bos_datalock row, so the size of this list shows whether the page took or
     * released a lock.
     */
    private static List<DynamicObject> locks() {
        return DataStore.loadAll("bos_datalock");
    }

    @Test
    public void takesTheLockAndEmbedsTheCalibrationListWithTheSessionState() {
        DynamicObject session = session("B");
        FormView detail = openDetail(session);

        assertEquals(OperationStatus.EDIT, detail.getFormShowParameter().getStatus());
        assertEquals(1, locks().size());
        DynamicObject lock = locks().get(0);
        assertEquals("oatr_onlinecaldetail", lock.getString("entitykey"));
        assertEquals(String.valueOf(session.getPkValue()), lock.getString("objectid"));
        assertEquals("calibrate", lock.getString("operationkey"));
        // The lock belongs to user 1, the current user before any test switches it.
        assertEquals(1L, lock.getLong("user.id"));

        ListShowParameter list = (ListShowParameter) detail.getLastShownForm();
        assertEquals("oatr_onlinecalibration", list.getBillFormId());
        assertEquals(ShowType.InContainer, list.getOpenStyle().getShowType());
        // The list goes into the onlinecalibrationflex container of the detail page.
        assertEquals("onlinecalibrationflex", list.getOpenStyle().getTargetKey());
        assertEquals("sales session", list.getCaption());
        assertEquals("edit", list.getCustomParam("pageStatus"));
        assertEquals("B", list.getCustomParam("calibrateStatus"));
        assertEquals("7001", list.getCustomParam("talentMapKey"));
        // The before-column name joins the session's x and y dimension names with "+" and adds a
        // fixed suffix.
        assertEquals("业绩+潜力落位", list.getCustomParam("calibrateBeforeColumName"));
        assertEquals(String.valueOf(session.getPkValue()), list.getCustomParam("calSessionId"));
    }

    @Test
    public void aSessionNotStartedHasNoBeforeColumnName() {
        FormView detail = openDetail(session("A"));

        ListShowParameter list = (ListShowParameter) detail.getLastShownForm();
        assertEquals("A", list.getCustomParam("calibrateStatus"));
        // A session in status A gets no before-column name at all, not an empty one.
        assertNull(list.getCustomParam("calibrateBeforeColumName"));
    }

    @Test
    public void anotherUserHoldingTheLockOpensItInViewUntilItIsReleasedOnClose() {
        save("bos_user", "name", "Alice");
        DynamicObject session = session("B");
        FormView first = openDetail(session);

        // User 2 opens while user 1 holds the lock. The page drops to VIEW with a message, the
        // list gets "view", and no second lock is taken.
        RequestContext.get().setCurrUserId(2L);
        FormView second = openDetail(session);
        assertEquals(OperationStatus.VIEW, second.getFormShowParameter().getStatus());
        assertTrue(second.getNotifications().get(0).startsWith("message: "));
        assertEquals("view", second.getLastShownForm().getCustomParam("pageStatus"));
        assertEquals(1, locks().size());

        RequestContext.get().setCurrUserId(1L);
        // Closing returns the page id as return data and deletes the lock, so user 2 can then take
        // it in EDIT.
        first.close();
        assertEquals(first.getPageId(), first.getReturnData());
        assertTrue(locks().isEmpty());

        RequestContext.get().setCurrUserId(2L);
        FormView third = openDetail(session);
        assertEquals(OperationStatus.EDIT, third.getFormShowParameter().getStatus());
        assertEquals(Arrays.asList(2L), Arrays.asList(locks().get(0).getLong("user.id")));
    }

    @Test
    public void withoutASessionIdNothingIsLockedOrEmbedded() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_onlinecaldetail");
        // No calSessionId is set, which is the case that skips both the lock and the list.
        parameter.setCustomParam("activityId", 1L);
        FormView detail = FormView.open(parameter);

        assertTrue(locks().isEmpty());
        // The page still opens and stays open, just with nothing shown inside it.
        assertTrue(detail.getShownForms().isEmpty());
        assertFalse(detail.isClosed());
    }
}
