/*
 * Drives the review activity bill form through creating, loading, editing, saving and closing, and
 * checks the result both in the view and in the data store. Each test builds its records with the
 * inherited save, org, activity, group and object helpers. It then opens the form, new or in edit
 * mode, together with the child pages the form embeds. It acts through model values, operations
 * and control clicks. Finally it asserts on visibility, enablement, page cache entries, shown
 * forms, messages and stored rows. The private helpers wrap the steps that recur across tests:
 * opening a new activity with its map page, picking scope orgs, reading scope org ids and setting
 * the person scope.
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

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ReviewActivityEditTest extends ActivityTestSupport {

    /** A new activity with the map page the host embeds in it. */
    private static FormView openNewActivity() {
        FormView view = openNew("oatr_reviewactivity");
        openShown(view, "oatr_reviewtalentmap");
        return view;
    }

    /** The user adds orgs to the scope through the org picker. */
    private static void pickOrgs(FormView view, Object... orgIds) {
        // The operation shows the org list picker, and pick then answers it with the given ids, so
        // the two calls must run in this order.
        view.invokeOperation("neworgentry");
        pick(view, orgIds);
    }

    /**
     * Returns the org id of each scope row in entry order; a row without an org is not skipped but
     * yields 0, which the re-pick test relies on.
     */
    private static List<Long> scopeOrgs(DynamicObject activity) {
        return activity.getDynamicObjectCollection("adminorgentry").stream()
                .map(row -> row.getLong("adminorgvid.id")).collect(Collectors.toList());
    }

    /**
     * Builds a one-row condition that compares number with like and sets it on the filter grid, as
     * a user would; numberLike is a pattern such as T%.
     */
    private static void personScope(FormView view, String numberLike) {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(new SimpleFilterRow("number", "like", numberLike));
        ((FilterGrid) view.getControl("reviewperscopefilter")).SetValue(condition);
    }

    /**
     * A new activity must open with the plan field disabled, the process, calibration,
     * collect-objects and template-refresh buttons hidden, the person filter bound to its filter
     * entity, and the tool page embedded in add mode.
     */
    @Test
    public void newActivityOpensWithItsCaptionEmptyToolAndLockedPlan() {
        FormView view = openNewActivity();

        assertEquals("盘点活动", view.getFormShowParameter().getCaption());
        assertFalse(view.getEnable("reviewplan"));
        assertFalse(view.getVisible("openreviewprocess"));
        assertFalse(view.getVisible("opencalibratesession"));
        assertFalse(view.getVisible("getobjbyconfig"));
        assertFalse(view.getVisible("refreshtmp_vectorap"));
        FilterGrid grid = view.getControl("reviewperscopefilter");
        assertEquals("oatr_reviewpersonfilter", grid.getEntityNumber());
        assertTrue(grid.getFilterFieldKeys().contains("affiliateadminorg"));
        FormShowParameter tool = shown(view, "oatr_reviewtool");
        assertEquals("oatr_reviewtool", tool.getFormId());
        assertEquals("pdgzpz_flex", tool.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.ADDNEW, tool.getStatus());
        // The host keeps the tool page's id in its page cache under reviewToolPageId; this ties
        // that entry to the page actually shown.
        assertEquals(tool.getPageId(), view.getPageCache().get("reviewToolPageId"));
    }

    /**
     * Saving must store both scopes, collect review objects from them and link the embedded tool
     * to the saved activity.
     */
    @Test
    public void saveStoresOrgScopeAndPersonScopeCollectsObjectsAndBindsTheTool() {
        DynamicObject org1 = org("01");
        DynamicObject org2 = org("02");
        DynamicObject inScope = save("tdcs_talentfile", "number", "T1", "name", "Li", "affiliateadminorg", org1);
        save("tdcs_talentfile", "number", "T2", "name", "Wang", "affiliateadminorg", org("03"));
        save("tdcs_talentfile", "number", "X3", "name", "Zhao", "affiliateadminorg", org2);
        FormView view = openNewActivity();
        FormView tool = openShown(view, "oatr_reviewtool");
        // An inner row added on the embedded tool page before saving shows that the host save also
        // stores the tool page's data.
        tool.getModel().createNewEntryRow("entryentity_inner");
        view.getModel().setValue("name", "2026 review");
        pickOrgs(view, org1.getPkValue(), org2.getPkValue());
        personScope(view, "T%");

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = DataStore.load("oatr_reviewactivity", view.getModel().getDataEntity().getPkValue());
        assertEquals(Arrays.asList(org1.getLong("id"), org2.getLong("id")), scopeOrgs(stored));
        // The person scope is stored as serialized text; the check only requires the pattern to
        // appear in it.
        assertTrue(stored.getString("perscopefilter_tag").contains("T%"));
        // The collect-objects button, hidden on a new activity, shows once the activity has been
        // saved.
        assertTrue(view.getVisible("getobjbyconfig"));
        List<DynamicObject> objects = DataStore.query("oatr_reviewobject",
                Arrays.asList(new QFilter("reviewactivity", "=", stored.getPkValue())), null);
        // Only T1 passes both scopes: T2 matches T% but sits in org 03, which is outside the
        // scope, and X3 is in scope org 02 but does not match T%, so one object is expected.
        assertEquals(1, objects.size());
        assertEquals(inScope.getLong("id"), objects.get(0).getLong("talentfile.id"));
        // A collected object starts in status E and carries the org of its talent file.
        assertEquals("E", objects.get(0).getString("reviewstatus"));
        assertEquals(org1.getLong("id"), objects.get(0).getLong("adminorg.id"));
        DynamicObject storedTool = DataStore.query("oatr_reviewtool", null, null).get(0);
        assertEquals(stored.getLong("id"), storedTool.getLong("reviewactivity.id"));
        assertEquals(1, storedTool.getDynamicObjectCollection("entryentity_inner").size());
    }

    /**
     * When a saved activity that has a default group saves a new tool, each new tool row must get
     * that group.
     */
    @Test
    public void newToolOfASavedActivityGetsTheDefaultGroupOnEveryRow() {
        DynamicObject activity = activity("a", "A");
        activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", org("01"));
        DataStore.save(activity);
        // isdefault marks the group that the save is expected to put on the new tool rows.
        DynamicObject defaultGroup = save("oatr_reviewgroup", "name", "default", "reviewactivity", activity, "isdefault", true);
        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        FormView tool = openShown(view, "oatr_reviewtool");
        tool.getModel().createNewEntryRow("entryentity_inner");
        tool.getModel().createNewEntryRow("entryentity_outer");
        // The trailing 0 is the row index, so the scheme goes on the first outer row.
        tool.getModel().setValue("outer_tool", save("oatr_reviewtoolscheme", "name", "360"), 0);

        assertTrue(view.invokeOperation("save").isSuccess());

        DynamicObject stored = DataStore.query("oatr_reviewtool", null, null).get(0);
        assertEquals(activity.getLong("id"), stored.getLong("reviewactivity.id"));
        assertEquals(defaultGroup.getPkValue(), stored.getDynamicObjectCollection("entryentity_inner").get(0)
                .getDynamicObjectCollection("inner_reviewgroup").get(0).getDynamicObject("fbasedataid").getPkValue());
        // The outer row must also get exactly one group, but only the inner row's group is checked
        // by id.
        assertEquals(1, stored.getDynamicObjectCollection("entryentity_outer").get(0)
                .getDynamicObjectCollection("outer_reviewgroup").size());
    }

    /**
     * A second pick must keep blank rows, drop orgs no longer picked and append new ones.
     */
    @Test
    public void pickingOrgsAgainKeepsRowsWithoutOrgAndSyncsTheOthers() {
        DynamicObject org1 = org("01");
        DynamicObject org2 = org("02");
        DynamicObject org3 = org("03");
        FormView view = openNewActivity();
        pickOrgs(view, org1.getPkValue(), org2.getPkValue());
        view.getModel().createNewEntryRow("adminorgentry");

        pickOrgs(view, org2.getPkValue(), org3.getPkValue());

        // Worked trace: the first pick gives [org1, org2], the added blank row makes [org1, org2,
        // 0], and picking {org2, org3} drops org1, keeps org2 and the blank row, and appends org3,
        // giving [org2, 0, org3].
        assertEquals(Arrays.asList(org2.getLong("id"), 0L, org3.getLong("id")), scopeOrgs(view.getModel().getDataEntity()));
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        // The second picker opens with the rows that already hold an org preselected: org1 and
        // org2, two in all, with the blank row left out.
        assertEquals(2, picker.getSelectedRows().length);
        assertEquals("oatr_reviewactivity", view.getFormShowParameter().getCustomParam("customHREntityNumber"));
    }

    /**
     * The org picker must be limited to the user's permitted orgs, and the plan picker filtered
     * once both orgs are set.
     */
    @Test
    public void orgPickerKeepsToPermittedOrgsAndPlanPickerToTheCreateOrgAndAdminOrg() {
        DynamicObject org1 = org("01");
        // Limiting user 1 to org1 puts an in comparison into the org picker's filter; only the
        // presence of in in the filter text is checked.
        PermissionServiceHelper.setPermOrgs(1L, Arrays.asList(org1.getLong("id")));
        FormView view = openNewActivity();
        view.invokeOperation("neworgentry");
        ListShowParameter orgPicker = (ListShowParameter) view.getLastShownForm();
        assertTrue(orgPicker.getListFilterParameter().getQFilters().toString().contains("\"in\""));

        view.getModel().setValue("createorg", org1);
        view.getModel().setValue("adminorg", org1);
        ((BasedataEdit) view.getControl("reviewplan")).click();
        ListShowParameter planPicker = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewplans", planPicker.getBillFormId());
        assertEquals(2, planPicker.getListFilterParameter().getQFilters().size());
        assertTrue(view.getEnable("reviewplan"));
    }

    /**
     * A plan may stay only while its scope covers the admin org; clearing the admin org clears and
     * locks the plan.
     */
    @Test
    public void changingTheAdminOrgKeepsOnlyAPlanCoveringIt() {
        DynamicObject parent = org("01");
        // The long number 01!0101 places this org under org 01, so a plan row on org 01 that
        // includes subordinates covers it.
        DynamicObject child = save("bos_org", "number", "0101", "structnumber", "0101", "structlongnumber", "01!0101");
        DynamicObject coveringPlan = save("oatr_reviewplans", "name", "covering");
        DynamicObject row = coveringPlan.getDynamicObjectCollection("adminorgentry").addNew();
        row.set("adminorgvid", parent);
        row.set("adminorgincludesub", true);
        DataStore.save(coveringPlan);
        DynamicObject otherPlan = save("oatr_reviewplans", "name", "other");
        FormView view = openNewActivity();

        view.getModel().setValue("reviewplan", coveringPlan);
        view.getModel().setValue("adminorg", child);
        // The covering plan survives the change to the child org because its row includes
        // subordinates.
        assertEquals(coveringPlan.getLong("id"), ((DynamicObject) view.getModel().getValue("reviewplan")).getLong("id"));

        view.getModel().setValue("reviewplan", otherPlan);
        view.getModel().setValue("adminorg", parent);
        // The other plan has no scope rows, so it does not cover the parent org and is cleared.
        assertNull(view.getModel().getValue("reviewplan"));

        view.getModel().setValue("reviewplan", coveringPlan);
        view.getModel().setValue("adminorg", null);
        // With no admin org, even the covering plan is cleared and the plan field becomes disabled
        // again.
        assertNull(view.getModel().getValue("reviewplan"));
        assertFalse(view.getEnable("reviewplan"));
    }

    @Test
    public void saveWithoutOrgScopeIsRefused() {
        FormView view = openNewActivity();

        assertFalse(view.invokeOperation("save").isSuccess());
        // last reports the newest message prefixed by its kind; here it is a tip and nothing is
        // written to the store.
        assertEquals("tip: 请按要求填写“适用组织范围”", last(view));
        assertTrue(DataStore.query("oatr_reviewactivity", null, null).isEmpty());
    }

    @Test
    public void collaboratorWhoLostTheGroupCannotSave() {
        DynamicObject activity = activity("a", "A");
        // Flag 0 on user 1's group entry is the case these tests treat as a collaborator who is no
        // longer active; saving through the collaborator form then ends in a confirm message.
        group(activity, "g", 1L, "0");
        FormView view = open("oatr_colreviewactivity", activity.getPkValue(), OperationStatus.EDIT);

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", lastConfirm(view));
    }

    /**
     * A loaded activity in status B must lock its scope, offer the template refresh and open a
     * tool that another user has locked in view mode.
     */
    @Test
    public void loadedRunningActivityLocksItsScopeShowsTemplateChangeAndOpensTheLockedToolForViewing() {
        DynamicObject template = save("oatr_reviewactivitytpl", "name", "tpl", "contentchangetime", new Date(2000L));
        // The template changed at 2000 ms and the activity at 1000 ms, so the template is newer;
        // this is the case in which the refresh button is expected to show.
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "B", "activitytemplate", template,
                "contentchangetime", new Date(1000L), "personscopectlstg", "1", "adminorg", org("01"));
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity);
        // A modify lock on the tool held by another user is expected to make the embedded tool
        // page open in view status.
        save("bos_datalock", "entitykey", "oatr_reviewtool", "operationkey", "modify", "objectid",
                String.valueOf(tool.getPkValue()), "user", save("bos_user", "name", "other"));
        // Denying this permission item on the calibration form, with the
        // hide-buttons-without-permission parameter on, is expected to hide the calibration
        // button.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_calibratesession", "47150e89000000ac", false);
        SystemParamServiceHelper.setAppParameter("base", "enable_nopermbtnhide", Boolean.TRUE);
        // The app parameter is global, so finally clears it even when an assertion fails, keeping
        // it out of later tests.
        try {
            FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);

            assertFalse(view.getEnable("adminorg"));
            assertFalse(view.getVisible("advconbaritemap"));
            assertTrue(view.getVisible("refreshtmp_vectorap"));
            assertFalse(view.getVisible("opencalibratesession"));
            // null means the view never set this control's visibility at all, which is not the
            // same as hiding it.
            assertEquals(null, view.getVisible("openinfopage"));
            // personscopectlstg set to 1 is expected to replace the label with a fixed text.
            assertEquals("不允许调整", view.getTexts().get("personscopectlstg_label"));
            assertTrue(view.getEnable("reviewplan"));
            assertEquals(OperationStatus.VIEW, shown(view, "oatr_reviewtool").getStatus());
        } finally {
            SystemParamServiceHelper.clear();
        }
    }

    @Test
    public void endedActivityHidesTheTemplateRefresh() {
        DynamicObject template = save("oatr_reviewactivitytpl", "name", "tpl", "contentchangetime", new Date(2000L));
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "C", "activitytemplate", template);

        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);

        // The template here is also newer, yet status C keeps the refresh button hidden.
        assertFalse(view.getVisible("refreshtmp_vectorap"));
    }

    /**
     * Clicking the collect-objects button must re-collect objects from the stored scope: objects
     * not yet in a group are replaced and grouped ones are kept.
     */
    @Test
    public void getObjectsByConfigRefreshesNotJoinedObjectsFromTheScope() {
        DynamicObject org1 = org("01");
        save("tdcs_talentfile", "number", "T1", "affiliateadminorg", org1);
        FormView view = openNewActivity();
        pickOrgs(view, org1.getPkValue());
        view.invokeOperation("save");
        DynamicObject activity = view.getModel().getDataEntity();
        DynamicObject outOfScope = object(activity, null, "old");
        DynamicObject joined = object(activity, group(activity, "g"), "joined");
        // The filter is written straight into the field as serialized text and then stored through
        // the data store, so the stored activity holds number = T1 when the button is clicked.
        view.getModel().setValue("perscopefilter_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"T1\"]}]}");
        DataStore.save(activity);

        ((Control) view.getControl("getobjbyconfig")).click();

        assertFalse(DataStore.exists("oatr_reviewobject", outOfScope.getPkValue()));
        assertTrue(DataStore.exists("oatr_reviewobject", joined.getPkValue()));
        // Trace: before the click there are three objects (T1's from the save, old and joined);
        // old goes, joined stays and T1's object is collected again, leaving 2.
        assertEquals(2, DataStore.query("oatr_reviewobject", null, null).size());
    }

    /**
     * A save with no person scope must delete ungrouped objects and take a removed outer tool out
     * of the grouped objects' evaluation rows.
     */
    @Test
    public void savingWithoutScopeDropsNotJoinedObjectsAndRemovedOuterToolsFromEvaluations() {
        DynamicObject org1 = org("01");
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "A");
        activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", org1);
        DataStore.save(activity);
        DynamicObject kept = save("oatr_reviewtoolscheme", "name", "kept");
        DynamicObject removed = save("oatr_reviewtoolscheme", "name", "removed");
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity);
        tool.getDynamicObjectCollection("entryentity_outer").addNew().set("outer_tool", kept);
        tool.getDynamicObjectCollection("entryentity_outer").addNew().set("outer_tool", removed);
        DataStore.save(tool);
        DynamicObject notJoined = object(activity, null, "n");
        DynamicObject joined = object(activity, group(activity, "g"), "j");
        joined.getDynamicObjectCollection("entryentity_eval").addNew().set("evaltool", kept);
        joined.getDynamicObjectCollection("entryentity_eval").addNew().set("evaltool", removed);
        DataStore.save(joined);
        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        FormView toolView = openShown(view, "oatr_reviewtool");
        // Row 1 is the outer row using the removed scheme, and it is deleted on the embedded tool
        // page, not on the stored tool.
        toolView.getModel().deleteEntryRow("entryentity_outer", 1);

        assertTrue(view.invokeOperation("save").isSuccess());

        assertFalse(DataStore.exists("oatr_reviewobject", notJoined.getPkValue()));
        DynamicObject evaluated = DataStore.load("oatr_reviewobject", joined.getPkValue());
        // Only the evaluation row for the kept scheme remains; the tool keeps one outer row as
        // well.
        assertEquals(1, evaluated.getDynamicObjectCollection("entryentity_eval").size());
        assertEquals(kept.getLong("id"), evaluated.getDynamicObjectCollection("entryentity_eval").get(0).getLong("evaltool.id"));
        assertEquals(1, DataStore.load("oatr_reviewtool", tool.getPkValue()).getDynamicObjectCollection("entryentity_outer").size());
    }

    @Test
    public void saveRemovesAnOuterToolWhoseSchemeIsGoneAndIsRefused() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "a", "activitystatus", "A");
        activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", org("01"));
        DataStore.save(activity);
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity);
        // The outer row has a tool name but no scheme set, which stands for a scheme that was
        // deleted or disabled.
        DynamicObject row = tool.getDynamicObjectCollection("entryentity_outer").addNew();
        row.set("toolname", "360");
        DataStore.save(tool);
        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        FormView toolView = openShown(view, "oatr_reviewtool");

        assertFalse(view.invokeOperation("save").isSuccess());

        assertEquals("error: 360已被其他用户删除或禁用，请重新确认盘点工具。", last(view));
        // The refused save still removes the row from the open tool page, and the error names the
        // tool as 360.
        assertEquals(0, toolView.getModel().getEntryRowCount("entryentity_outer"));
    }

    @Test
    public void closingMarksConfigFieldsUnchanged() {
        FormView view = openNewActivity();
        DynamicObject data = view.getModel().getDataEntity();

        // Closing clears the changed flag of perscopefilter_tag and selectstatus, while name keeps
        // its flag, so only those config fields are reset.
        view.close();

        assertFalse(data.getDataEntityState().isBizChanged(data.getDataEntityType().getProperties().get("perscopefilter_tag").getOrdinal()));
        assertFalse(data.getDataEntityState().isBizChanged(data.getDataEntityType().getProperties().get("selectstatus").getOrdinal()));
        assertTrue(data.getDataEntityState().isBizChanged(data.getDataEntityType().getProperties().get("name").getOrdinal()));
    }
}
