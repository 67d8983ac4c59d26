/*
 * Opens activity-related popups and forms as the host would, then checks what their plug-ins show.
 * The tests cover the collaborator list with object counts, statuses and groups; the two
 * review-object popups; the embedded activity list; the collaborator activity picker filter; and
 * the person-scope filter grid. Each test stores its rows first and only then opens the form with
 * a custom parameter, so the data exists when the plug-in loads. Results are read back from
 * entryentity as the ids of base-data fields.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.utils.JsonUtils;

public class ActivityPopupsTest extends ActivityTestSupport {

    /**
     * Opens a plain form with a single custom parameter, the way a parent form passes one to a
     * popup.
     */
    private static FormView openPopup(String formId, String param, Object value) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam(param, value);
        return FormView.open(parameter);
    }

    /**
     * Reads one base-data column of entryentity as ids in row order, so asserting on the list also
     * checks the ordering.
     */
    private static List<Long> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong(field + ".id")).collect(Collectors.toList());
    }

    @Test
    public void collaboratorPopupListsEachCollaboratorWithObjectCountStatusAndGroups() {
        long u1 = save("bos_user", "name", "u1").getLong("id");
        long u2 = save("bos_user", "name", "u2").getLong("id");
        DynamicObject activity = activity("a", "B");
        DynamicObject g1 = group(activity, "g1", u1, "1", u2, "0");
        DynamicObject g2 = group(activity, "g2", u1, "1");
        object(activity, g1, "o1");
        object(activity, g2, "o2");
        object(activity, g1, "o3");
        object(activity, null, "o4");

        FormView view = openPopup("oatr_collaboratorpopup", "reviewactivity", activity.getPkValue());

        // Each collaborator appears once, u1 then u2, even though u1 belongs to two groups.
        assertEquals(Arrays.asList(u1, u2), column(view, "user"));
        assertEquals(3L, view.getModel().getValue("reviewobjnum", 0));
        assertEquals(2L, view.getModel().getValue("reviewobjnum", 1));
        // Row 1 is u2, whose status 0 is the one given in g1.
        assertEquals("0", view.getModel().getValue("status", 1));
        // reviewgroup is a multi-select base-data collection; each row's fbasedataid holds the
        // group object, so the list gives g1 then g2 for u1.
        List<Object> groups = view.getModel().getEntryEntity("entryentity").get(0).getDynamicObjectCollection("reviewgroup")
                .stream().map(row -> ((DynamicObject) row.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
        assertEquals(Arrays.asList(g1.getPkValue(), g2.getPkValue()), groups);
    }

    @Test
    public void reviewObjectPopupsShowThePassedObjects() {
        DynamicObject activity = activity("a", "B");
        DynamicObject o1 = object(activity, null, "o1");
        DynamicObject o2 = object(activity, null, "o2");
        long user = save("bos_user", "name", "u").getLong("id");
        String selected = JsonUtils.toString(Arrays.asList(new CollaboratorObject(user, "", o1.getLong("id"), "o1"),
                new CollaboratorObject(user, "", o2.getLong("id"), "o2")));

        FormView withCollaborators = openPopup("oatr_reviewobjcollistpop", "list_select_review_objs", selected);
        FormView plain = openPopup("oatr_reviewobjlistpop", "list_select_review_objs",
                Arrays.asList(o2.getLong("id"), o1.getLong("id")));

        // The collaborator popup lists the objects in the order they were serialized, each with
        // the same user.
        assertEquals(Arrays.asList(o1.getLong("id"), o2.getLong("id")), column(withCollaborators, "reviewobject"));
        assertEquals(Arrays.asList(user, user), column(withCollaborators, "user"));
        // The plain popup keeps the order it was given, o2 before o1.
        assertEquals(Arrays.asList(o2.getLong("id"), o1.getLong("id")), column(plain, "reviewobject"));
    }

    @Test
    public void embeddedListShowsTheFilteredActivitiesWithCountsAndLinksToCollaborators() {
        DynamicObject shown = save("oatr_reviewactivity", "name", "s", "activitystatus", "A", "collaboratornum", 1);
        activity("hidden", "A");
        object(shown, null, "o1");

        FormView layout = openPopup("oatr_reviewactivit_layout", "activity_bill_list_filter",
                new QFilter("id", "in", Arrays.asList(shown.getLong("id"))).toSerializedString());
        BillList list = layout.getControl("billlistap");

        assertEquals(1, list.getRows().size());
        assertEquals(1L, list.getFormattedRow(0).get("reviewpernum"));
        // Clicking the number link in row 0 should show the collaborator popup from the layout
        // form.
        list.clickHyperLink(0, "number");
        assertEquals("oatr_collaboratorpopup", layout.getLastShownForm().getFormId());

        // Without the activity_bill_list_filter parameter, the embedded list stays empty instead
        // of showing every activity.
        FormView empty = openPopup("oatr_reviewactivit_layout", "other", "");
        assertTrue(((BillList) empty.getControl("billlistap")).getRows().isEmpty());
    }

    @Test
    public void collaboratorActivityPickerOffersOnlyActivitiesOfActiveCollaboration() {
        DynamicObject mine = activity("m", "A");
        DynamicObject left = activity("l", "A");
        group(mine, "g1", 1L, "1");
        group(left, "g2", 1L, "0");
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent();

        // The controller only adds QFilters to the event; the test runs them against the store to
        // see which activities they admit.
        new RevActColCommFramController().buildBaseDataCoreFilter(event);

        List<DynamicObject> offered = DataStore.query("oatr_reviewactivity", event.getQFilters(), null);
        assertEquals(Arrays.asList(mine.getLong("id")), offered.stream().map(a -> a.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    public void personScopeGridShowsTheStoredConditionAndLocksWhenNotAdjustable() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "personscopectlstg", "1", "perscopefilter_tag",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"T1\"]}]}");
        DynamicObject open = save("oatr_reviewactivity", "name", "b", "personscopectlstg", "0");

        FormView locked = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        FormView adjustable = open("oatr_reviewactivity", open.getPkValue(), OperationStatus.EDIT);

        FilterGrid grid = locked.getControl("reviewperscopefilter");
        assertEquals("number", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        // getEnable gives false for the locked form but null for the adjustable one, which means
        // the plug-in never sets enablement there.
        assertFalse(locked.getEnable("reviewperscopefilter"));
        assertTrue(((FilterGrid) adjustable.getControl("reviewperscopefilter")).getFilterGridState().getFilterCondition()
                .getFilterRow().isEmpty());
        assertEquals(null, adjustable.getEnable("reviewperscopefilter"));
    }
}
