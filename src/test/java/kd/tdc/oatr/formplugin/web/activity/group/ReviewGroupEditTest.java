/*
 * Tests the review group edit form, opened from the group layout page of an activity. data()
 * builds an activity in status "B", Ann with an org and a position, Bob with neither, and a review
 * tool carrying one inner questionnaire row and one outer scheme row. It then opens the layout
 * with collaboration flag "0". openNewGroup runs the layout's donothing_new and opens the form it
 * shows. openGroup refreshes the layout's bill list and follows the number link of row 0, and each
 * test creates at most one group, so row 0 is that group. The tests cover new-group defaults and
 * save options, collaborator picking and status, a permission change, moving collaborators out,
 * and read-only groups.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewGroupEditTest extends HostTestSupport {
    private DynamicObject activity;
    private DynamicObject ann;
    private DynamicObject bob;
    private DynamicObject tool;
    /**
     * Reassigned by the collaborator test, which needs the collaboration layout.
     */
    private FormView layout;

    @Before
    public void data() {
        activity = save("oatr_reviewactivity", "name", "A1", "activitystatus", "B");
        DynamicObject org = save("bos_org", "name", "HR");
        ann = save("bos_user", "number", "u1", "name", "Ann", "adminorg", org, "position", save("hr_position", "name", "P1"));
        bob = save("bos_user", "number", "u2", "name", "Bob");
        DynamicObject questionnaire = save("oatr_questionnaire", "number", "1010_S", "name", "self");
        DynamicObject scheme = save("oatr_reviewtoolscheme", "name", "360", "tooltype", "");
        tool = save("oatr_reviewtool", "reviewactivity", activity);
        tool.getDynamicObjectCollection("entryentity_inner").addNew().set("questionnaire", questionnaire);
        DynamicObject outer = tool.getDynamicObjectCollection("entryentity_outer").addNew();
        outer.set("outer_tool", scheme);
        outer.set("toolname", "360");
        DataStore.save(tool);
        FormShowParameter host = new FormShowParameter();
        host.setFormId("oatr_reviewgroup_layout");
        host.setCustomParam("activityId", activity.getPkValue());
        host.setCustomParam("collaboration_flag", "0");
        layout = FormView.open(host);
    }

    private FormView openNewGroup() {
        layout.invokeOperation("donothing_new");
        return FormView.open(layout.getLastShownForm());
    }

    private FormView openGroup(DynamicObject group) {
        ((BillList) layout.getControl("reviewgroupbilllist")).refresh();
        ((BillList) layout.getControl("reviewgroupbilllist")).clickHyperLink(0, "number");
        return FormView.open(layout.getLastShownForm());
    }

    private static List<Object> collaborators(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getLong("collaborator.id")).collect(Collectors.toList());
    }

    @Test
    public void newGroupTakesTheActivityAndItsToolsAndSavesTheToolsItUses() {
        FormView view = openNewGroup();

        assertEquals(activity.getPkValue(), view.getModel().getDataEntity().getLong("reviewactivity.id"));
        DynamicObjectCollection inner = view.getModel().getEntryEntity("entryentity_inner");
        // Each inner group row links back to the tool's own inner entry row through
        // innertoolentity.
        assertEquals(tool.getDynamicObjectCollection("entryentity_inner").get(0).getPkValue(), inner.get(0).getLong("innertoolentity.id"));
        assertEquals("1010_S", inner.get(0).getString("questionnaire.number"));
        DynamicObject outer = view.getModel().getEntryEntity("entryentity_outer").get(0);
        // The scheme was saved with a blank tooltype and the group shows it as "30", as the tool
        // form does.
        assertEquals("30", outer.getDynamicObject("outer_tool").getString("tooltype"));
        assertEquals("系统内部(1)", view.getTexts().get("innertooltab"));
        assertEquals("系统外部(1)", view.getTexts().get("outertooltab"));

        view.getModel().setValue("number", "G1");
        // Marking inner row 0 as used must reach the save. The save option carries formstatus
        // "addnew", the activity id as a string and toolEntryMap. toolEntryMap is a
        // Base64-serialized map from entry name to a list of row maps.
        view.getModel().setValue("innertooluse", true, 0);
        view.invokeOperation("save");

        OperateOption option = view.getInvokedOption("save");
        assertEquals("addnew", option.getVariableValue("formstatus"));
        assertEquals(String.valueOf(activity.getPkValue()), option.getVariableValue("activityId"));
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> toolEntryMap =
                (Map<String, List<Map<String, Object>>>) SerializationUtils.deSerializeFromBase64(option.getVariableValue("toolEntryMap"));
        assertEquals(Boolean.TRUE, toolEntryMap.get("entryentity_inner").get(0).get("innertooluse"));
        Object pk = view.getModel().getDataEntity().getPkValue();
        // The form returns the new primary key to the layout.
        assertEquals(pk, view.getReturnData());

        FormView reopened = openGroup(DataStore.load("oatr_reviewgroup", pk));
        assertTrue(reopened.getModel().getEntryEntity("entryentity_inner").get(0).getBoolean("innertooluse"));
        // The outer row was never marked, so it reads false after the reload.
        assertFalse(reopened.getModel().getEntryEntity("entryentity_outer").get(0).getBoolean("outertooluse"));
        reopened.invokeOperation("save");
        // Saving an already stored group sends formstatus "modify".
        assertEquals("modify", reopened.getInvokedOption("save").getVariableValue("formstatus"));
    }

    @Test
    public void newCollaboratorsGetTheirWorkInfoAndStartDisabled() {
        FormView view = openNewGroup();
        view.invokeOperation("newcollaborator");
        ListShowParameter users = (ListShowParameter) view.getLastShownForm();
        assertEquals("bos_user", users.getBillFormId());
        pick(view, ann.getPkValue());
        view.invokeOperation("newcollaborator");
        // The second picker preselects the current collaborators. Picking Ann and Bob then yields
        // each once, in pick order.
        assertEquals(Arrays.asList(ann.getPkValue()), Arrays.asList(((ListShowParameter) view.getLastShownForm()).getSelectedRows()));
        pick(view, ann.getPkValue(), bob.getPkValue());

        assertEquals(Arrays.asList(ann.getPkValue(), bob.getPkValue()), collaborators(view));
        DynamicObject first = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals("HR", first.getString("adminorg.name"));
        assertEquals("P1", first.getString("position.name"));
        // New collaborators start with colstatus "0". They take their org and position names from
        // the user record, and only Ann has them.
        assertEquals("0", first.getString("colstatus"));

        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // Ticking colstatusedit on row 1 sets that row's colstatus to "1" and marks the field
        // dirty.
        view.getModel().setValue("colstatusedit", true, 1);
        assertEquals("1", view.getModel().getValue("colstatus", 1));
        DynamicObject second = view.getModel().getEntryEntity("entryentity").get(1);
        assertTrue(second.getDataEntityState().isDirty("colstatus"));
        view.close();
        assertTrue(view.isClosed());
        // After the form closes, the row no longer reports colstatus as dirty.
        assertFalse(second.getDataEntityState().isDirty("colstatus"));
    }

    @Test
    public void collaboratorWhoLostTheGroupCannotSaveIt() {
        DynamicObject group = ReviewGroupToolEditTest.group(activity, "G1", 1, ann, "1");
        // Ann opens the group through the collaboration layout, which yields oatr_colreviewgroup.
        // The user then becomes Bob before saving, so the save raises the permission confirm and
        // the stored name stays G1.
        RequestContext.get().setCurrUserId(ann.getLong("id"));
        FormShowParameter host = new FormShowParameter();
        host.setFormId("oatr_colrevgroup_layout");
        host.setCustomParam("activityId", activity.getPkValue());
        host.setCustomParam("collaboration_flag", "1");
        layout = FormView.open(host);
        FormView view = openGroup(group);
        assertEquals("oatr_colreviewgroup", view.getFormId());

        RequestContext.get().setCurrUserId(bob.getLong("id"));
        view.getModel().setValue("name", "renamed");
        view.invokeOperation("save");

        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", view.getConfirms().get(0).message);
        assertEquals("G1", DataStore.load("oatr_reviewgroup", group.getPkValue()).getString("name"));
    }

    @Test
    public void movingOutIsConfirmedAndRefusedForCollaboratorsWithBusinessData() {
        DynamicObject group = ReviewGroupToolEditTest.group(activity, "G1", 1, ann, "1", bob, "0");
        FormView view = openGroup(group);
        assertEquals(Arrays.asList(ann.getPkValue(), bob.getPkValue()), view.getModel().getDataEntity()
                .getDynamicObjectCollection("mul_collaborator").stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList()));
        assertTrue((Boolean) view.getModel().getValue("colstatusedit", 0));
        // A review object of this activity with Ann as modifier counts as business data for Ann.
        save("oatr_reviewobject", "number", "O1", "reviewactivity", activity, "modifier", ann);

        ((EntryGrid) view.getControl("entryentity")).selectRows(new int[] {0, 1}, 0);
        view.invokeOperation("moveoutcollaborator");
        assertEquals("error: 无法删除，协作人已产生业务数据。", view.getNotifications().get(0));
        assertTrue(view.getConfirms().isEmpty());

        ((EntryGrid) view.getControl("entryentity")).selectRows(1);
        // With only Bob selected, a confirm naming one record appears, and Yes removes Bob,
        // leaving Ann.
        view.invokeOperation("moveoutcollaborator");
        assertEquals("你已选中1条记录，确定要继续吗？", view.getConfirms().get(0).message);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(ann.getPkValue()), collaborators(view));
    }

    @Test
    public void groupOfAnEndedActivityOpensReadOnly() {
        DynamicObject group = ReviewGroupToolEditTest.group(activity, "G1", 1, ann, "1");
        // Status "C" on the activity makes its group open read-only even through the edit link.
        activity.set("activitystatus", "C");
        DataStore.save(activity);

        FormView view = openGroup(group);

        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
    }
}
