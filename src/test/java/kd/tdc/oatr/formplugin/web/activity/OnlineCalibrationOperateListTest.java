/*
 * Drives the calibration session board through its toolbar operations and checks what the board
 * records: visible buttons, invoked operations, client callbacks, notifications, confirms and
 * shown forms. Each test seeds a session and its people through the fixture helpers, opens the
 * board in edit or view mode, and then fires a click, an operation or a custom event. Afterwards
 * it reads both the board's state and the stored rows. Begin moves the session status from A to B
 * and finish moves it from B to C, and the board mirrors this in its calibrateStatus custom
 * parameter.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

public class OnlineCalibrationOperateListTest extends OnlineCalibrationFixture {
    /**
     * Status A shows only the begin button, and status B swaps it for finish and temp save.
     * Opening the same B session in view mode hides finish and temp save again, so the page status
     * overrides the session status.
     */
    @Test
    public void toolbarFollowsSessionStatusAndPageStatus() {
        session("B", "A");
        ListView waiting = openBoard("edit");
        assertTrue(waiting.getVisible("tblbegincal"));
        assertFalse(waiting.getVisible("tblfinishcal"));
        assertFalse(waiting.getVisible("tbltempsave"));

        session("B", "B");
        ListView going = openBoard("edit");
        assertFalse(going.getVisible("tblbegincal"));
        assertTrue(going.getVisible("tblfinishcal"));
        assertTrue(going.getVisible("tbltempsave"));

        ListView viewed = openBoard("view");
        assertFalse(viewed.getVisible("tblfinishcal"));
        assertFalse(viewed.getVisible("tbltempsave"));
    }

    /**
     * A single person is enough for begin to pass its checks. The click then leads to the
     * actualbegincalibrate operation, the beginCalibrateAction callback, status B on the show
     * parameter and a refresh; the assertions check membership only, not order.
     */
    @Test
    public void beginChecksTheConditionsThenRunsTheRealBegin() {
        session("B", "A");
        person("001", "01-1", "", "");
        ListView board = openBoard("edit");

        ((Control) board.getControl("tblbegincal")).click();

        assertTrue(board.getInvokedOperations().contains("actualbegincalibrate"));
        assertTrue(board.getClientCallBacks().contains("beginCalibrateAction"));
        assertEquals("B", board.getFormShowParameter().getCustomParam("calibrateStatus"));
        assertTrue(board.getInvokedOperations().contains("refresh"));
    }

    /**
     * The begin operation is refused three times in turn: first for a session with no people, then
     * for a user who is not an organizer, then for a session no longer in status A. None of these
     * attempts invokes actualbegincalibrate.
     */
    @Test
    public void beginIsRefusedForAnEmptySessionAndForOthersThanOrganizers() {
        session("B", "A");
        ListView board = openBoard("edit");
        board.invokeOperation("begincalibrate");
        assertEquals("error: 校准会中有校准对象时，才能开始校准。", last(board));
        assertFalse(board.getInvokedOperations().contains("actualbegincalibrate"));

        person("001", "01-1", "", "");
        // User 2 is not among the organizers, so the second attempt fails on permission even
        // though a person now exists.
        RequestContext.get().setCurrUserId(2L);
        board.invokeOperation("begincalibrate");
        assertEquals("error: 只有活动管理员及校准会组织者可操作开始校准。", last(board));

        // Making user 2 an organizer clears the permission check, and storing status B makes the
        // status check the one that fails. Both changes are saved to the store before the call,
        // which is where the check finds them.
        session.set("organizers", Collections.singletonList(2L));
        kd.bos.orm.DataStore.save(session);
        session.set("calibratestatus", "B");
        kd.bos.orm.DataStore.save(session);
        board.invokeOperation("begincalibrate");
        assertEquals("error: 校准会状态是“待启动”，才能开始校准。", last(board));
        assertFalse(board.getInvokedOperations().contains("actualbegincalibrate"));
    }

    /**
     * With no people, finish asks one confirm and leaves the stored status at B until it is
     * answered. Yes stores C, notifies success and updates calibrateStatus on the board.
     */
    @Test
    public void finishingAnEmptySessionAsksThenEndsIt() {
        session("B", "B");
        ListView board = openBoard("edit");

        ((Control) board.getControl("tblfinishcal")).click();
        assertEquals(1, board.getConfirms().size());
        assertEquals("B", status(session.getPkValue()));

        board.answerConfirm(MessageBoxResult.Yes);
        assertEquals("C", status(session.getPkValue()));
        assertEquals("success: 操作成功。", last(board));
        assertEquals("C", board.getFormShowParameter().getCustomParam("calibrateStatus"));
    }

    /**
     * Person 001 has a third value but an empty fourth, so it fails the check, while 002, with
     * both empty, passes. That gives noPassNum 1 and a single export row with 001, P001 and the
     * missing-reason message. The status stays B, the page stays in edit, and the no-pass page's
     * export button answers with a download client action.
     */
    @Test
    public void finishWithPeopleFailingTheCheckOpensTheNoPassPage() {
        session("B", "B");
        person("001", "01-1", "02-2", "");
        person("002", "01-1", "", "");
        ListView board = openBoard("edit");

        board.invokeOperation("finishcalibrate");

        FormShowParameter page = board.getLastShownForm();
        assertEquals("oatr_finishcalnopass", page.getFormId());
        assertEquals("1", page.getCustomParam("noPassNum"));
        assertEquals("B", status(session.getPkValue()));
        assertEquals("edit", board.getFormShowParameter().getCustomParam("pageStatus"));
        java.util.List<java.util.Map<String, Object>> rows = page.getCustomParam("exportdatalist");
        assertEquals("[001, P001, 未填写校准原因。]", String.valueOf(rows.get(0).values()));
        assertEquals(1, rows.size());
        FormView noPass = openShown(board, "oatr_finishcalnopass");
        ((Control) noPass.getControl("exportexcel")).click();
        assertEquals("download", noPass.getClientActions().get(0)[0]);
    }

    /**
     * Once 001 also carries a fourth value nobody fails, so the confirm page opens instead, with 2
     * counted and 2 fit and isShowNotFit 0. Returning iscofirm true through its close callback
     * finishes the session: pageStatus becomes view, the status becomes C and the finish button
     * hides.
     */
    @Test
    public void finishShowsTheResultAndFinishesOnceConfirmed() {
        session("B", "B");
        person("001", "01-1", "02-2", "绩效突出");
        person("002", "01-1", "", "");
        ListView board = openBoard("edit");

        board.invokeOperation("finishcalibrate");
        FormShowParameter page = board.getLastShownForm();
        assertEquals("oatr_finishcalconfirm", page.getFormId());
        assertEquals("2", page.getCustomParam("lbl_allnum"));
        assertEquals("2", page.getCustomParam("lbl_fitnum"));
        assertEquals("0", page.getCustomParam("isShowNotFit"));
        assertEquals(2, ((java.util.List<?>) page.getCustomParam("exportdatalist")).size());
        assertEquals("edit", board.getFormShowParameter().getCustomParam("pageStatus"));

        java.util.Map<String, Object> confirmed = new java.util.HashMap<>();
        confirmed.put("iscofirm", Boolean.TRUE);
        board.closedCallBack(page.getCloseCallBack(), confirmed);

        assertEquals("view", board.getFormShowParameter().getCustomParam("pageStatus"));
        assertEquals("C", board.getFormShowParameter().getCustomParam("calibrateStatus"));
        assertFalse(board.getVisible("tblfinishcal"));
    }

    /**
     * lbl_allnum counts all four people, including 004 whose second value is empty. The two labels
     * carry the names 高潜 and 骨干 rather than numbers.
     */
    @Test
    public void finishConfirmSharesAreOfThePeopleOnTheMapAsOnTheBoard() {
        session("B", "B");
        person("001", "01-1", "", "");
        person("002", "01-1", "", "");
        person("003", "02-2", "", "");
        person("004", "", "", "");
        ListView board = openBoard("edit");

        board.invokeOperation("finishcalibrate");
        FormShowParameter page = board.getLastShownForm();
        assertEquals("4", page.getCustomParam("lbl_allnum"));
        assertEquals("高潜", page.getCustomParam("lbl_nofit"));
        assertEquals("骨干", page.getCustomParam("lbl_fit"));
    }

    /**
     * A card moved through updatePersonCard is held only in the page cache under
     * tempCalibrationInfo. Finish writes it first, so the stored calibrateresult becomes 02-2 and
     * the cache entry is cleared. Because 001 then has a reason, the check goes on to the confirm
     * page.
     */
    @Test
    public void finishWritesTheUnsavedMovesFirst() {
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        ListView board = openBoard("edit");
        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));

        board.invokeOperation("finishcalibrate");

        assertEquals("02-2", DataStore.load("oatr_onlinecalibration", first.getPkValue()).getString("calibrateresult"));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));
        assertEquals("oatr_finishcalconfirm", board.getLastShownForm().getFormId());
    }

    /**
     * Temp save sets adjustnum to 1 for the one person whose third value differs from the second.
     * After the session row is deleted, the same operation fails and notifies that the data no
     * longer exists.
     */
    @Test
    public void operationsStopWhenTheSessionIsGoneAndRecountTheAdjustedPeopleAfterwards() {
        session("B", "B");
        person("001", "01-1", "02-2", "绩效突出");
        ListView board = openBoard("edit");

        ((Control) board.getControl("tbltempsave")).click();
        assertEquals("1", board.getTexts().get("adjustnum"));

        DataStore.delete("oatr_calibratesession", session.getPkValue());
        assertFalse(board.invokeOperation("tempsave").isSuccess());
        assertEquals("error: 数据已不存在，可能被其他人删除了，请刷新页面。", last(board));
    }

    /**
     * Returns the newest notification; an empty list makes get(-1) throw.
     */
    private static String last(ListView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }
}
