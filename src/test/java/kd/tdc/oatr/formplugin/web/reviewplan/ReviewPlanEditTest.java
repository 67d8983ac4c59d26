/*
 * Exercises the review plan edit form: how key events are ordered and drawn as a card timeline,
 * how the key event dialog adds and edits rows, how the org scope entry is filled from a picker
 * limited to permitted orgs, and the save rules. planWithEvents stores plans whose event dates are
 * whole days after the epoch. eventNames and orgIds read the current entry rows, so assertions
 * compare their order directly. In VIEW status the editing buttons are hidden and the plan's
 * activity list is embedded in pdhd_flex, filtered on the plan id.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewPlanEditTest extends HostTestSupport {
    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, so a day count of 3L becomes
     * 259,200,000 ms.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Each event array is {name, day count as a Long, description}; the (Long) cast fails on any
     * other type. The modify date is set equal to the event date.
     */
    private static DynamicObject planWithEvents(Object[]... events) {
        DynamicObject plan = save("oatr_reviewplans", "name", "plan");
        DynamicObjectCollection rows = plan.getDynamicObjectCollection("keyevententity");
        for (Object[] event : events) {
            DynamicObject row = rows.addNew();
            row.set("eventname", event[0]);
            row.set("eventdate", new Date((Long) event[1] * DAY));
            row.set("eventdesc", event[2]);
            row.set("eventmodifydate", new Date((Long) event[1] * DAY));
        }
        // Saved again because the rows were added after the helper's first save.
        DataStore.save(plan);
        return plan;
    }

    private static List<String> eventNames(FormView view) {
        return view.getModel().getEntryEntity("keyevententity").stream()
                .map(row -> row.getString("eventname")).collect(Collectors.toList());
    }

    @Test
    public void loadedEventsAreNewestFirstWithTimelineAndDescriptions() {
        DynamicObject plan = planWithEvents(new Object[] {"kick-off", 1L, "all"}, new Object[] {"review", 3L, ""},
                new Object[] {"calibration", 2L, "managers"});
        FormView view = open("oatr_reviewplans", plan.getPkValue(), OperationStatus.EDIT);

        // Days 1, 3 and 2 load as review (3), calibration (2), kick-off (1): the newest event date
        // comes first.
        assertEquals(Arrays.asList("review", "calibration", "kick-off"), eventNames(view));
        CardEntry cards = view.getControl("keyevententity");
        // Row 1 shows the timeline label but the last row, 2, does not; row 0 has an empty
        // description, so its description panel is hidden, while row 1's is shown.
        assertTrue(cards.isChildVisible(1, "timelineslabelap"));
        assertFalse(cards.isChildVisible(2, "timelineslabelap"));
        assertFalse(cards.isChildVisible(0, "cardentryflexpanelapdesc"));
        assertTrue(cards.isChildVisible(1, "cardentryflexpanelapdesc"));
        // gjsj_flex is shown for a stored plan; the new-plan test expects it hidden.
        assertTrue(view.getVisible("gjsj_flex"));
    }

    @Test
    public void viewStatusHidesEditingAndEmbedsTheActivityListOfThePlan() {
        DynamicObject plan = planWithEvents(new Object[] {"kick-off", 1L, "all"});
        FormView view = open("oatr_reviewplans", plan.getPkValue(), OperationStatus.VIEW);

        assertFalse(view.getVisible("keyeventnew"));
        assertFalse(view.getVisible("btnaddorg"));
        assertFalse(view.getVisible("btndeleteorg"));
        CardEntry cards = view.getControl("keyevententity");
        assertFalse(cards.isChildVisible(0, "keyeventedit"));
        FormShowParameter activities = view.getLastShownForm();
        assertEquals("oatr_reviewactivit_layout", activities.getFormId());
        assertEquals(ShowType.InContainer, activities.getOpenStyle().getShowType());
        assertEquals("pdhd_flex", activities.getOpenStyle().getTargetKey());
        // The embedded list receives a serialized QFilter on reviewplan.id equal to this plan's
        // id.
        QFilter filter = QFilter.fromSerializedString(activities.getCustomParam("activity_bill_list_filter"));
        DynamicObject activity = DataStore.load("oatr_reviewplans", plan.getPkValue());
        assertEquals("reviewplan.id", filter.getProperty());
        assertEquals(activity.getLong("id"), ((Number) filter.getValue()).longValue());
    }

    @Test
    public void newPlanShowsNoActivitiesAndNoKeyEventPanel() {
        FormView view = openNew("oatr_reviewplans");

        QFilter filter = QFilter.fromSerializedString(view.getLastShownForm().getCustomParam("activity_bill_list_filter"));
        // A plan with no id yet filters on -1 instead of an id.
        assertEquals(-1L, ((Number) filter.getValue()).longValue());
        assertFalse(view.getVisible("gjsj_flex"));
    }

    @Test
    public void keyEventDialogInsertsANewEventFirstAndEditsTheCurrentOne() {
        DynamicObject plan = planWithEvents(new Object[] {"kick-off", 1L, "all"});
        FormView view = open("oatr_reviewplans", plan.getPkValue(), OperationStatus.EDIT);

        ((Control) view.getControl("keyeventnew")).click();
        FormShowParameter newDialog = view.getLastShownForm();
        assertEquals("oatr_keyeventdlg", newDialog.getFormId());
        assertEquals(ShowType.Modal, newDialog.getOpenStyle().getShowType());
        // Row -1 marks a new event; after btnok the dialog's reply places launch at index 0.
        assertEquals(Integer.valueOf(-1), newDialog.getCustomParam("key_event_entry_row"));
        FormView dialog = FormView.open(newDialog);
        dialog.getModel().setValue("eventname", "launch");
        dialog.getModel().setValue("eventdate", new Date(5 * DAY));
        dialog.invokeOperation("btnok");
        assertEquals(Arrays.asList("launch", "kick-off"), eventNames(view));

        // Selecting row 1 makes keyeventedit open the dialog in EDIT status, prefilled from that
        // row; the reply replaces that row in place.
        view.getModel().setEntryCurrentRowIndex("keyevententity", 1);
        ((Control) view.getControl("keyeventedit")).click();
        FormShowParameter editDialog = view.getLastShownForm();
        assertEquals(OperationStatus.EDIT, editDialog.getStatus());
        assertEquals("kick-off", editDialog.getCustomParam("eventname"));
        dialog = FormView.open(editDialog);
        dialog.getModel().setValue("eventname", "kick-off meeting");
        dialog.invokeOperation("btnok");

        assertEquals(Arrays.asList("launch", "kick-off meeting"), eventNames(view));
        // The edited row records user 1 as its modifier.
        assertEquals(1L, view.getModel().getEntryEntity("keyevententity").get(1).getLong("eventmodify.id"));
    }

    @Test
    public void deletingTheLastEventHidesTheTimelineOfTheNewLastRow() {
        DynamicObject plan = planWithEvents(new Object[] {"a", 2L, "x"}, new Object[] {"b", 1L, "y"});
        FormView view = open("oatr_reviewplans", plan.getPkValue(), OperationStatus.EDIT);
        CardEntry cards = view.getControl("keyevententity");
        // With two rows, row 0 shows the timeline label; once row 1 is deleted, row 0 is the last
        // row and must hide it.
        assertTrue(cards.isChildVisible(0, "timelineslabelap"));

        view.getModel().setEntryCurrentRowIndex("keyevententity", 1);
        ((Control) view.getControl("keyeventdelete")).click();

        assertEquals(Arrays.asList("a"), eventNames(view));
        assertFalse(cards.isChildVisible(0, "timelineslabelap"));
    }

    @Test
    public void orgPickerListsPermittedOrgsAndSyncsTheOrgEntryKeepingRowsWithoutOrg() {
        long a = save("bos_org", "name", "A").getLong("id");
        long b = save("bos_org", "name", "B").getLong("id");
        long c = save("bos_org", "name", "C").getLong("id");
        // User 1 may use orgs a, b and c; the picker's first filter lists exactly these ids.
        PermissionServiceHelper.setPermOrgs(1L, Arrays.asList(a, b, c));
        FormView view = openNew("oatr_reviewplans");

        ((Control) view.getControl("btnaddorg")).click();
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("bos_org", picker.getBillFormId());
        QFilter permitted = picker.getListFilterParameter().getQFilters().get(0);
        assertEquals("id", permitted.getProperty());
        assertEquals(Arrays.asList(a, b, c), permitted.getValue());
        pick(view, a, b);
        assertEquals(Arrays.asList(a, b), orgIds(view));
        // Adds a row with no org before the picker is opened again.
        view.getModel().createNewEntryRow("adminorgentry");

        view.invokeOperation("neworgentry");
        // neworgentry reopens the picker with the orgs already in the entry preselected; the row
        // without an org is not included.
        assertEquals(Arrays.asList((Object) a, b), Arrays.asList(((ListShowParameter) view.getLastShownForm()).getSelectedRows()));
        pick(view, b, c);
        // Picking b and c drops a, keeps b, keeps the row without an org (read as 0) and appends
        // c, which gives [b, 0, c].
        assertEquals(Arrays.asList(b, 0L, c), orgIds(view));
    }

    /**
     * Reads each row's adminorgvid.id; a row with no org reads as 0 because getLong turns null
     * into 0.
     */
    private static List<Long> orgIds(FormView view) {
        return view.getModel().getEntryEntity("adminorgentry").stream()
                .map(row -> row.getLong("adminorgvid.id")).collect(Collectors.toList());
    }

    @Test
    public void savingNeedsAnOrgScopeThenStoresAndReloadsThePlan() {
        long org = save("bos_org", "name", "A").getLong("id");
        FormView view = openNew("oatr_reviewplans");
        view.getModel().setValue("name", "2026");

        OperationResult refused = view.invokeOperation("save");
        assertFalse(refused.isSuccess());
        // Save is refused with a tip while the org scope entry is empty, and nothing is stored.
        assertEquals(Arrays.asList("tip: 请按要求填写“适用组织范围”"), view.getNotifications());
        assertTrue(DataStore.loadAll("oatr_reviewplans").isEmpty());

        view.invokeOperation("neworgentry");
        pick(view, org);
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject stored = DataStore.load("oatr_reviewplans", view.getModel().getDataEntity().getPkValue());
        assertEquals("2026", stored.getString("name"));
        assertEquals(org, stored.getDynamicObjectCollection("adminorgentry").get(0).getLong("adminorgvid.id"));
        // The refused save adds only itself; the successful one is followed by refresh.
        assertEquals(Arrays.asList("save", "neworgentry", "save", "refresh"), view.getInvokedOperations());
    }

    @Test
    public void twoNewEventsOfOneDaySaveAndReloadLatestModifiedFirst() throws InterruptedException {
        long org = save("bos_org", "name", "A").getLong("id");
        FormView view = openNew("oatr_reviewplans");
        for (String name : new String[] {"first", "second"}) {
            view.invokeOperation("keyevententrynew");
            FormView dialog = FormView.open(view.getLastShownForm());
            dialog.getModel().setValue("eventname", name);
            dialog.getModel().setValue("eventdate", new Date(DAY));
            dialog.invokeOperation("btnok");
            // Both events share day 1, so the short sleep gives them different modify times; after
            // save they load latest-modified first, with second ahead of first.
            Thread.sleep(5);
        }
        view.invokeOperation("neworgentry");
        pick(view, org);

        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals(Arrays.asList("second", "first"), eventNames(view));
    }
}
