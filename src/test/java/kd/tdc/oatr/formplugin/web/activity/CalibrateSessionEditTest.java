/*
 * Drives the calibration session bill form for one review activity, opened as
 * oatr_calibratesession with the activity id passed as a custom parameter. The tests cover
 * creating a session: choosing a talent map, saving it, and then showing the head form. They also
 * cover loading a session's online-calibration rows with their pictures, rejecting a map that was
 * deleted meanwhile, preview, adding and removing review objects, the permission check, and view
 * status. activityWithMap fills the activity and dimension fields that reviewObject and
 * openSession read, so each test calls it first.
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
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.HostTestSupport;

public class CalibrateSessionEditTest extends HostTestSupport {
    /**
     * Milliseconds in one day (86,400,000). Day counts are multiplied by it to build Dates.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Stays null until activityWithMap runs. reviewObject and openSession dereference it.
     */
    private DynamicObject activity;
    private DynamicObject performance;
    private DynamicObject potential;

    /** A going activity with one talent map "业绩+潜力"; returns the map's entry id. */
    private long activityWithMap() {
        performance = save("oatr_reviewdimension", "name", "业绩");
        potential = save("oatr_reviewdimension", "name", "潜力");
        // The activity has status "B". Its start is day 20454 and its end is 30 days later, which
        // the first test expects the head to show as "2026-01-01 ~ 2026-01-31".
        activity = save("oatr_reviewactivity", "name", "2026 review", "activitystatus", "B", "description", "yearly",
                "startdate", new Date(20454 * DAY), "enddate", new Date(20484 * DAY));
        // The map row is added after the activity's first save, so the activity is saved again to
        // store the row.
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", performance);
        map.set("yaxisdim", potential);
        DataStore.save(activity);
        // This id becomes the combo item value for the talentmap field. The item caption joins the
        // x and y dimension names with "+", giving "业绩+潜力".
        return map.getLong("id");
    }

    private DynamicObject reviewObject(String name, String status) {
        // The person's headsculpture is the name plus ".png". Loaded entry rows are expected to
        // carry it in picturefield, for example "Ann.png".
        DynamicObject person = save("hr_person", "name", name, "headsculpture", name + ".png");
        return save("oatr_reviewobject", "name", name, "reviewstatus", status, "person", person, "reviewactivity", activity);
    }

    private FormView openSession(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("oatr_calibratesession");
        parameter.setPkId(pk);
        parameter.setStatus(status);
        // The form takes its activity from this parameter; the first test checks that
        // reviewactivity_id matches it. Flag "0" keeps the form off the collaborator path, which
        // the list tests drive with "1".
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("collaboration_flag", "0");
        return FormView.open(parameter);
    }

    private static List<Object> entryObjectIds(FormView view) {
        // Collects the review object id of each entry row, keeping row order.
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.get("reviewobject_id")).collect(Collectors.toList());
    }

    private static List<String> comboValues(FormView view) {
        // Renders each talentmap combo item as "value=caption", for example the map's id followed
        // by "=业绩+潜力".
        return ((ComboEdit) view.getControl("talentmap")).getComboItems().stream()
                .map(item -> item.getValue() + "=" + item.getCaption()).collect(Collectors.toList());
    }

    @Test
    public void newSessionPicksAMapAndSavesWithItsObjectsThenShowsTheHead() {
        long mapId = activityWithMap();
        FormView view = openSession(null, OperationStatus.ADDNEW);

        assertEquals(activity.getPkValue(), view.getModel().getDataEntity().get("reviewactivity_id"));
        // On a new session the head panel and the preview link stay hidden. The preview only
        // appears once a map is chosen.
        assertFalse(view.getVisible("billhead_flex"));
        assertFalse(view.getVisible("previewmap"));
        assertEquals(Arrays.asList(mapId + "=业绩+潜力"), comboValues(view));

        view.getModel().setValue("name", "sales session");
        view.getModel().setValue("talentmap", String.valueOf(mapId));
        assertTrue(view.getVisible("previewmap"));
        // The session is set to calibratestatus "A" before it is saved.
        view.getModel().setValue("calibratestatus", "A");
        view.invokeOperation("save");

        DynamicObject stored = DataStore.load("oatr_calibratesession", view.getModel().getDataEntity().getPkValue());
        assertEquals(String.valueOf(mapId), stored.getString("talentmap"));
        OperateOption option = view.getInvokedOption("save");
        // The save option carries the activity id as a string and the entry's object ids as JSON;
        // with no rows that is "[]". opName is "修改" (modify).
        assertEquals(String.valueOf(activity.getPkValue()), option.getVariableValue("activityId"));
        assertEquals("[]", option.getVariableValue("reviewObjIds"));
        assertEquals("修改", option.getVariableValue("opName"));
        // After the save, the head form oatr_calibratesessionhead is shown inside billhead_flex.
        // It receives the session name and the activity's name, time range and description.
        assertTrue(view.getVisible("billhead_flex"));
        FormShowParameter head = view.getLastShownForm();
        assertEquals("oatr_calibratesessionhead", head.getFormId());
        assertEquals("billhead_flex", head.getOpenStyle().getTargetKey());
        assertEquals("sales session", head.getCustomParam("name"));
        assertEquals("2026 review", head.getCustomParam("activityname"));
        // The activity time is both dates formatted as yyyy-MM-dd and joined with " ~ ".
        assertEquals("2026-01-01 ~ 2026-01-31", head.getCustomParam("activitytime"));
        assertEquals("yearly", head.getCustomParam("activitydesc"));
    }

    @Test
    public void anObjectWithoutPersonLeavesItsOwnRowWithoutPicture() {
        long mapId = activityWithMap();
        // This object has no person. Its calibration row is saved first, so it must come first in
        // the entry and keep a null picture instead of taking Ann's.
        DynamicObject nobody = save("oatr_reviewobject", "name", "Nobody", "reviewstatus", "B", "reviewactivity", activity);
        DynamicObject ann = reviewObject("Ann", "B");
        DynamicObject session = save("oatr_calibratesession", "name", "s1", "calibratestatus", "B",
                "talentmap", String.valueOf(mapId), "reviewactivity", activity);
        // Online-calibration records link the session to review objects. The entry rows of a
        // loaded session follow these records.
        save("oatr_onlinecalibration", "calibratesession", session, "reviewobject", nobody);
        save("oatr_onlinecalibration", "calibratesession", session, "reviewobject", ann, "person", ann.get("person"));

        FormView view = openSession(session.getPkValue(), OperationStatus.EDIT);

        assertEquals(Arrays.asList(nobody.getPkValue(), ann.getPkValue()), entryObjectIds(view));
        assertNull(view.getModel().getEntryEntity("entryentity").get(0).get("picturefield"));
        assertEquals("Ann.png", view.getModel().getEntryEntity("entryentity").get(1).getString("picturefield"));
    }

    @Test
    public void aStartedSessionLoadsItsObjectsWithPicturesAndOnlyItsOwnMap() {
        long mapId = activityWithMap();
        DynamicObject ann = reviewObject("Ann", "B");
        // A session with status "B" that already stores its map id and both axis dimensions.
        DynamicObject session = save("oatr_calibratesession", "name", "s1", "calibratestatus", "B",
                "talentmap", String.valueOf(mapId), "xaxisdim", performance, "yaxisdim", potential, "reviewactivity", activity);
        save("oatr_onlinecalibration", "calibratesession", session, "reviewobject", ann, "person", ann.get("person"));
        FormView view = openSession(session.getPkValue(), OperationStatus.EDIT);

        assertEquals(Arrays.asList(ann.getPkValue()), entryObjectIds(view));
        assertEquals("Ann.png", view.getModel().getEntryEntity("entryentity").get(0).getString("picturefield"));
        // For a session with status "B" the map can no longer be changed. The combo still lists
        // its own map, and the head receives status "B".
        assertFalse(view.getEnable("talentmap"));
        assertEquals(Arrays.asList(mapId + "=业绩+潜力"), comboValues(view));
        assertTrue(view.getVisible("previewmap"));
        assertEquals("B", view.getLastShownForm().getCustomParam("status"));
        // Filling the entry while loading must leave the model unchanged.
        assertFalse(view.getModel().getDataChanged());

        view.close();
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        // Even after close, the loaded reviewobject field must not be flagged as a business
        // change. The property's ordinal is used to query the row's state.
        int ordinal = row.getDataEntityType().getProperties().get("reviewobject").getOrdinal();
        assertFalse(row.getDataEntityState().isBizChanged(ordinal));
    }

    @Test
    public void aMapDeletedMeanwhileStopsTheSaveAndClearsTheChoice() {
        long mapId = activityWithMap();
        FormView view = openSession(null, OperationStatus.ADDNEW);
        view.getModel().setValue("talentmap", String.valueOf(mapId));
        // Clearing talentmapentry and saving the activity removes the map that the open form has
        // already chosen.
        activity.getDynamicObjectCollection("talentmapentry").clear();
        DataStore.save(activity);

        view.invokeOperation("save");

        // The save stops with the error that the grid map no longer exists and may have been
        // deleted by someone else. The choice is cleared, the combo is emptied and no session is
        // stored.
        assertTrue(view.getNotifications().contains("error: 宫格地图已不存在，可能被其他人删除了，请重新选择数据。"));
        assertTrue(HRStringUtils.isEmpty((String) view.getModel().getValue("talentmap")));
        assertTrue(comboValues(view).isEmpty());
        assertTrue(DataStore.loadAll("oatr_calibratesession").isEmpty());
    }

    @Test
    public void previewOpensTheMapOfTheSession() {
        long mapId = activityWithMap();
        DynamicObject session = save("oatr_calibratesession", "name", "s1", "talentmap", String.valueOf(mapId),
                "reviewactivity", activity);
        FormView view = openSession(session.getPkValue(), OperationStatus.EDIT);

        // The preview opens oatr_previewtalentmap as a modal. It receives the session id, the map
        // entry id as a long, and the activity id.
        view.invokeOperation("donothing_preview");

        FormShowParameter preview = view.getLastShownForm();
        assertEquals("oatr_previewtalentmap", preview.getFormId());
        assertEquals(ShowType.Modal, preview.getOpenStyle().getShowType());
        assertEquals(session.getPkValue(), preview.getCustomParam("calibrateSessionId"));
        assertEquals(mapId, (long) preview.getCustomParam("mapEntryId"));
        assertEquals(activity.getPkValue(), preview.getCustomParam("activityId"));
    }

    @Test
    public void joinedObjectsReplaceTheEntryKeepingOnlyThoseInAnAllowedStatus() {
        activityWithMap();
        // Statuses A, C and D are picked. Only A and C are kept, so Cid in status D is dropped.
        DynamicObject ann = reviewObject("Ann", "A");
        DynamicObject bob = reviewObject("Bob", "C");
        DynamicObject cid = reviewObject("Cid", "D");
        FormView view = openSession(null, OperationStatus.ADDNEW);

        view.invokeOperation("donothing_joinobj");
        // Adding objects opens the group-tree picker for this activity, with a reviewstatus filter
        // first, and records opName "添加" (add).
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewgrouptreelistf7", picker.getFormId());
        assertEquals(activity.getPkValue(), picker.getCustomParam("activityId"));
        assertEquals("reviewstatus", picker.getListFilterParameter().getQFilters().get(0).getProperty());
        assertEquals("添加", view.getInvokedOption("donothing_joinobj").getVariableValue("opName"));

        // Passes all three picked ids back to the form, which replaces the entry with the objects
        // that pass the status check.
        pick(view, ann.getPkValue(), bob.getPkValue(), cid.getPkValue());

        assertEquals(Arrays.asList(ann.getPkValue(), bob.getPkValue()), entryObjectIds(view));
    }

    @Test
    public void removeAsksFirstAndDeletesTheSelectedRowsOnYes() {
        activityWithMap();
        DynamicObject ann = reviewObject("Ann", "A");
        DynamicObject bob = reviewObject("Bob", "A");
        FormView view = openSession(null, OperationStatus.ADDNEW);
        view.invokeOperation("donothing_joinobj");
        pick(view, ann.getPkValue(), bob.getPkValue());

        // With no row selected, removing only shows the tip asking for a selection, and no confirm
        // is raised.
        view.invokeOperation("donothing_removeobj");
        assertEquals("tip: 请选择要执行的数据。", view.getNotifications().get(view.getNotifications().size() - 1));
        assertTrue(view.getConfirms().isEmpty());

        ((EntryGrid) view.getControl("entryentity")).selectRows(0);
        // With one row selected, the confirm reports one record and warns that removal cannot be
        // undone. Both rows stay until the confirm is answered.
        view.invokeOperation("donothing_removeobj");
        assertEquals("你已选中1条记录，移除后将不可恢复，是否继续？", view.getConfirms().get(0).message);
        assertEquals(2, entryObjectIds(view).size());

        // Answering Yes deletes the selected row 0 (Ann) and leaves Bob.
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(bob.getPkValue()), entryObjectIds(view));
    }

    @Test
    public void withoutPermissionNoOperationRuns() {
        long mapId = activityWithMap();
        // Turns off one function permission of user 1 on the session form. The save is then
        // refused with a "无“校准会”的“…" error, and nothing is stored.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_calibratesession", "47150e89000000ac", false);
        FormView view = openSession(null, OperationStatus.ADDNEW);
        view.getModel().setValue("talentmap", String.valueOf(mapId));

        view.invokeOperation("save");

        assertTrue(view.getNotifications().get(0).startsWith("error: 无“校准会”的“"));
        assertTrue(DataStore.loadAll("oatr_calibratesession").isEmpty());
    }

    @Test
    public void viewStatusHidesAddAndRemove() {
        activityWithMap();
        // A session with status "C" opened in VIEW. The add and remove labels are hidden and the
        // map combo stays empty.
        DynamicObject session = save("oatr_calibratesession", "name", "s1", "calibratestatus", "C", "reviewactivity", activity);
        FormView view = openSession(session.getPkValue(), OperationStatus.VIEW);

        assertFalse(view.getVisible("joinobj_lbl"));
        assertFalse(view.getVisible("removeobj_lbl"));
        assertTrue(comboValues(view).isEmpty());
    }
}
