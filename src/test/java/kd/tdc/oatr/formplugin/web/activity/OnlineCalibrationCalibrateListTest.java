/*
 * Drives the calibration board through its custom control "customcontrolap". The board is the
 * oatr_onlinecalibration list, opened the way the detail page embeds it. Each test builds a
 * session with the fixture, opens the board and then fires control events or operations. It then
 * reads the last payload pushed to the control, the page cache, notifications and stored rows.
 * Unsaved moves stay in the page cache key tempCalibrationInfo until tempsave writes them, unless
 * the autosave app parameter is on.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OnlineCalibrationCalibrateListTest extends OnlineCalibrationFixture {
    /**
     * Runs after every test so that the autosave parameter, set only by
     * autoSaveWritesEachMoveAtOnce, and any permission state do not carry into the next test.
     */
    @After
    public void resetParameters() {
        SystemParamServiceHelper.setAppParameter("32J2T2KEXE6T", "isautosave", null);
        PermissionServiceHelper.reset();
    }

    /** The board with the four plug-ins its form registers. */
    private ListView open() {
        // The board is opened with pageStatus "edit", yet the status it pushes can differ. The
        // waiting-session test gets "view" for a session in status A.
        return openBoard("edit");
    }

    /** The last payload the card view pushed to its control. */
    private static JSONObject pushed(ListView board) {
        // Control data keeps the most recent object pushed to the control, so calling this right
        // after an event reads that event's answer. JSON.toJSON turns it into a JSONObject for
        // path lookups.
        return (JSONObject) JSON.toJSON(board.getControlData().get("customcontrolap"));
    }

    /**
     * Index 0 is the grid of block "01" and index 1 is block "02", in the order of gridBlocks in
     * MAP_CONFIG. personInfo holds the cards placed in that grid.
     */
    private static JSONArray grid(JSONObject payload, int index) {
        return payload.getJSONObject("data").getJSONObject("talentMapInfo").getJSONArray("gridPersonInfo")
                .getJSONObject(index).getJSONArray("personInfo");
    }

    @Test
    public void waitingSessionShowsPositionsBeforeHistoryAndRatios() {
        // A second activity reuses the position codes under other names and block numbers. The
        // texts asserted below therefore show the board reads only this session's map.
        otherActivityReusingTheCodes();
        session("B", "C");
        // Person 001 sits at 01-1 and was calibrated to 02-2 in the first session, status C.
        // nextSession then replaces it as the current session, in status A.
        DynamicObject old = person("001", "01-1", "02-2", "去年调整");
        nextSession("A");
        // The current session gets its own empty row for the same person and review object. Its
        // card must come from the review object's position, and its history from the earlier
        // session's row.
        DynamicObject now = save("oatr_onlinecalibration", "calibratesession", session, "person", old.get("person"),
                "reviewobject", old.get("reviewobject"), "calibratebefore", "", "calibrateresult", "", "calibratereason", "");
        person("002", "01-1", "", "");
        person("003", "02-2", "", "");
        ListView board = open();

        JSONObject payload = pushed(board);
        // For a session in status A the board pushes loadData in view mode, even though it was
        // opened with "edit".
        assertEquals("loadData", payload.getString("eventName"));
        assertEquals("view", payload.getString("pageStatus"));
        JSONObject data = payload.getJSONObject("data");
        assertTrue(data.getBooleanValue("requireReason"));
        assertEquals("业绩", data.getJSONObject("talentMapInfo").getJSONObject("xAxisInfo").getString("name"));
        // Grid 01 holds two cards: the person reused from the first session, placed by the review
        // object's 01-1, and person 002. Person 003 at 02-2 goes to grid 02.
        assertEquals(2, grid(payload, 0).size());
        JSONObject card = grid(payload, 0).getJSONObject(0);
        // Card text is "name (customNumber)", here 高潜 with 01 from this session's map, not 明星 from
        // the other activity.
        assertEquals("高潜 (01)", card.getJSONObject("calibratePath").getString("beforeCard"));
        assertEquals("研发部", card.getString("department"));
        assertEquals("工程师", card.getString("job"));
        // History names the earlier session, and its afterCard 02 comes from that session's result
        // 02-2.
        assertEquals("一轮校准", card.getJSONArray("history").getJSONObject(0).getString("title"));
        assertEquals("02", card.getJSONArray("history").getJSONObject(0).getJSONObject("calibratePath").getString("afterCard"));
        // Block 01 worked through: advised 50% from distributionRatio; before 2 of 3 people =
        // 66.67%; after 0.00%, because no row of this session has a result.
        JSONObject board01 = data.getJSONObject("calibrateBoard").getJSONArray("data").getJSONObject(0);
        assertEquals("50.00%", board01.getString("adviseRatio"));
        assertEquals("66.67%", board01.getString("beforeRatio"));
        assertEquals("0.00%", board01.getString("afterRatio"));
        // The cache entry maps people to calibration rows of the current session, so it holds the
        // id of "now", not of the earlier row.
        assertTrue(board.getPageCache().get("personIdToOnlineCalId").contains(String.valueOf(now.getPkValue())));
    }

    @Test
    public void goingSessionShowsPeopleWhereTheyAreNowAndTheCalibratedOnes() {
        // In status B the board is editable and places people by their result when one is set,
        // otherwise by their before position.
        session("B", "B");
        DynamicObject moved = person("001", "01-1", "02-2", "绩效突出");
        person("002", "01-1", "", "");
        ListView board = open();

        JSONObject payload = pushed(board);
        assertEquals("edit", payload.getString("pageStatus"));
        // 001, moved to 02-2, appears in grid 02, while 002 stays in grid 01, one card each.
        assertEquals(1, grid(payload, 0).size());
        assertEquals(1, grid(payload, 1).size());
        JSONArray calibrated = payload.getJSONObject("data").getJSONArray("calibratedPerson");
        // calibratedPerson lists people with a result, identified by person id as a string.
        assertEquals(String.valueOf(moved.getLong("person.id")), calibrated.getJSONObject(0).getString("personId"));
        // Block 02 had nobody before and holds 1 of 2 people after, giving 0.00% and 50.00%.
        JSONObject board02 = payload.getJSONObject("data").getJSONObject("calibrateBoard").getJSONArray("data").getJSONObject(1);
        assertEquals("0.00%", board02.getString("beforeRatio"));
        assertEquals("50.00%", board02.getString("afterRatio"));

        // Each card event answers with a new payload, so pushed(board) is read again after every
        // call.
        board.customEvent("customcontrolap", "getPersonCardInfo", "{\"personId\":\"" + moved.getLong("person.id") + "\"}");
        assertEquals("绩效突出", pushed(board).getJSONObject("data").getString("reason"));
        board.customEvent("customcontrolap", "getGridCardInfo", "{\"number\":\"02\"}");
        // The grid is looked up by customNumber "02" and named in the same "name (customNumber)"
        // form as the cards.
        assertEquals("骨干 (02)", pushed(board).getJSONObject("data").getString("gridName"));
        board.customEvent("customcontrolap", "checkViewPerm", "{}");
        assertEquals("checkViewPerm", pushed(board).getString("eventName"));
        // checkViewPerm answers with its event name only, with no data.
        assertNull(pushed(board).get("data"));
    }

    @Test
    public void showTalentMapOpensThePreviewOfTheSession() {
        session("B", "B");
        ListView board = open();
        // The event needs no argument. The session id reaches the preview as a string custom
        // parameter.
        board.customEvent("customcontrolap", "showTalentMap", "");
        FormShowParameter preview = board.getLastShownForm();
        assertEquals("oatr_previewtalentmap", preview.getFormId());
        assertEquals(ShowType.Modal, preview.getOpenStyle().getShowType());
        assertEquals(String.valueOf(session.getPkValue()), preview.getCustomParam("calibrateSessionId"));

        // Deleting the session behind the open board shows that the event reloads it and reports
        // the missing record instead of opening the preview.
        DataStore.delete("oatr_calibratesession", session.getPkValue());
        board.customEvent("customcontrolap", "showTalentMap", "");
        assertEquals("error: 数据已不存在，可能被其他人删除了，请刷新页面。", last(board));
    }

    @Test
    public void movesAreKeptUnsavedUntilTempSave() {
        // The other activity numbers block 02 as 7. So the stored result "02-2" below proves the
        // card text is turned back into a code through this session's map: customNumber 02 plus
        // block number 2.
        otherActivityReusingTheCodes();
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        person("002", "01-1", "", "");
        ListView board = open();
        assertEquals("高潜 (01)", grid(pushed(board), 0).getJSONObject(0).getJSONObject("calibratePath").getString("beforeCard"));

        // move builds the card the control sends after a drag: person id, before and after card
        // text, and reason.
        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));
        // Without autosave a valid move is only confirmed to the control and cached, and the
        // stored result stays empty.
        assertTrue(pushed(board).getJSONObject("data").getBooleanValue("verification"));
        assertTrue(board.getPageCache().get("tempCalibrationInfo") != null);
        assertEquals("", DataStore.load("oatr_onlinecalibration", first.getPkValue()).getString("calibrateresult"));

        // tempsave writes the cached moves, clears the cache and sets adjustnum to the count of
        // people with a result, here 1.
        board.invokeOperation("tempsave");
        DynamicObject stored = DataStore.load("oatr_onlinecalibration", first.getPkValue());
        assertEquals("02-2", stored.getString("calibrateresult"));
        assertEquals("潜力高", stored.getString("calibratereason"));
        assertEquals("success: 保存成功。", last(board));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));
        assertEquals("1", board.getTexts().get("adjustnum"));
    }

    @Test
    public void tempSaveDropsTheMovesWhenTheRulesNoLongerHold() {
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        ListView board = open();
        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));
        // The session leaves status B after the move was cached, so the check at save time differs
        // from the one at move time.
        session.set("calibratestatus", "C");
        DataStore.save(session);

        board.invokeOperation("tempsave");

        // The refused save drops the cached moves instead of keeping them, stores nothing, and
        // runs refresh afterwards so the board shows stored positions again.
        assertEquals("error: 保存失败：校准会状态不是“进行中”。", last(board));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));
        assertEquals("", DataStore.load("oatr_onlinecalibration", first.getPkValue()).getString("calibrateresult"));
        assertTrue(board.getInvokedOperations().lastIndexOf("refresh") > board.getInvokedOperations().indexOf("tempsave"));
    }

    @Test
    public void autoSaveWritesEachMoveAtOnce() {
        // With this parameter on, each valid move is written at once instead of being cached.
        SystemParamServiceHelper.setAppParameter("32J2T2KEXE6T", "isautosave", Boolean.TRUE);
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        ListView board = open();

        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));

        assertEquals("02-2", DataStore.load("oatr_onlinecalibration", first.getPkValue()).getString("calibrateresult"));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));
        assertEquals("1", board.getTexts().get("adjustnum"));
        // Autosave also stamps the session's modify time, and stamps the review object's modifier
        // with user 1, the current user.
        assertTrue(DataStore.load("oatr_calibratesession", session.getPkValue()).getDate("modifytime") != null);
        assertEquals(1L, DataStore.load("oatr_reviewobject", first.getLong("reviewobject.id")).getLong("modifier.id"));
    }

    @Test
    public void movesBreakingTheRulesAreRefused() {
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        DynamicObject second = person("002", "01-1", "", "");
        ListView board = open();

        // An empty reason is refused because the session requires one. The message names the
        // person by name, P001.
        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", ""));
        assertFalse(pushed(board).getJSONObject("data").getBooleanValue("verification"));
        assertEquals("error: 请填写P001的校准原因。", last(board));
        // refreshData is sent back so the control can return the card to where it was.
        assertTrue(board.getClientCallBacks().contains("refreshData"));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));

        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));
        assertTrue(board.getPageCache().get("tempCalibrationInfo") != null);
        // A valid move is already cached when the activity leaves status B. The next move fails
        // the activity check, and the whole cache, including the earlier valid move, is cleared.
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        board.customEvent("customcontrolap", "updatePersonCard", move(second, "高潜 (01)", "骨干 (02)", "潜力高"));
        assertFalse(pushed(board).getJSONObject("data").getBooleanValue("verification"));
        assertEquals("error: 校准失败：盘点活动状态不是“进行中”。", last(board));
        assertNull(board.getPageCache().get("tempCalibrationInfo"));
    }

    @Test
    public void refreshAndCloseOfTheBoardEmbeddedInTheDetailPageAskBeforeDroppingUnsavedMoves() {
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        FormShowParameter detailParameter = new FormShowParameter();
        detailParameter.setFormId("oatr_onlinecaldetail");
        detailParameter.setStatus(kd.bos.bill.OperationStatus.EDIT);
        detailParameter.setCustomParam("activityId", activity.getPkValue());
        detailParameter.setCustomParam("calSessionId", String.valueOf(session.getPkValue()));
        FormView detail = FormView.open(detailParameter);
        // The detail page's last shown form is the embedded list, so the board here has the detail
        // page as its parent, along with its lock and close handling.
        ListView board = ListView.open((ListShowParameter) detail.getLastShownForm());
        assertEquals("edit", pushed(board).getString("pageStatus"));
        assertEquals(1, grid(pushed(board), 0).size());

        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));
        // Refresh with cached moves asks first, and the cache survives until the answer.
        board.invokeOperation("refresh");
        assertEquals(1, board.getConfirms().size());
        assertTrue(board.getPageCache().get("tempCalibrationInfo") != null);
        board.answerConfirm(MessageBoxResult.Yes);
        assertNull(board.getPageCache().get("tempCalibrationInfo"));

        board.customEvent("customcontrolap", "updatePersonCard", move(first, "高潜 (01)", "骨干 (02)", "潜力高"));
        // Closing with unsaved moves also asks, and the board stays open until the answer.
        board.close();
        assertFalse(board.isClosed());
        assertEquals(2, board.getConfirms().size());
        // Yes closes both the board and the detail page around it, releases the detail page's lock
        // and stores nothing.
        board.answerConfirm(MessageBoxResult.Yes);
        assertTrue(board.isClosed());
        assertTrue(detail.isClosed());
        assertTrue(DataStore.loadAll("bos_datalock").isEmpty());
        assertEquals("", DataStore.load("oatr_onlinecalibration", first.getPkValue()).getString("calibrateresult"));
    }

    @Test
    public void filterPanelLimitsTheListToThePickedPeople() {
        session("B", "B");
        DynamicObject first = person("001", "01-1", "", "");
        person("002", "01-1", "", "");
        // A person outside the session, used to show that the picker offers only the session's
        // people.
        save("hr_person", "number", "999", "name", "outsider");
        ListView board = open();

        board.customEvent("customcontrolap", "loadFilterContent", "");
        FormShowParameter filterParameter = board.getLastShownForm();
        assertEquals("oatr_onlinecalfilter", filterParameter.getFormId());
        assertEquals(ShowType.InContainer, filterParameter.getOpenStyle().getShowType());
        // elementId joins a fixed prefix with the board's page id, so each board's filter form
        // lands in its own container.
        assertEquals("calibrate-filter-container-" + board.getPageId(), filterParameter.getOpenStyle().getCustParam().get("elementId"));
        FormView filter = FormView.open(filterParameter);

        ((kd.bos.form.control.Control) filter.getControl("person")).click();
        ListShowParameter picker = (ListShowParameter) filter.getLastShownForm();
        // The picker's filters match exactly the two people of this session, leaving out 999.
        assertEquals(2, DataStore.query("hr_person", picker.getListFilterParameter().getQFilters(), null).size());
        pick(filter, first.getLong("person.id"));

        ((kd.bos.form.control.Control) filter.getControl("btnquery")).click();
        // Query limits the rows to the calibration row of the picked person.
        assertEquals(Collections.singletonList(first.getPkValue()),
                board.getRows().stream().map(DynamicObject::getPkValue).collect(java.util.stream.Collectors.toList()));
        ((kd.bos.form.control.Control) filter.getControl("btnreset")).click();
        assertEquals(2, board.getRows().size());
        assertTrue(((kd.bos.dataentity.entity.DynamicObjectCollection) filter.getModel().getValue("person")).isEmpty());
    }

    /**
     * Notifications read as "kind: text", such as "error: …", and the last one answers the latest
     * action. get throws when there is none.
     */
    private static String last(ListView view) {
        return view.getNotifications().get(view.getNotifications().size() - 1);
    }
}
