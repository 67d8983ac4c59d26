/*
 * Drives the review tool form the way an activity page embeds it. data() prepares an org, an
 * activity in status "B" under that org, questionnaires with fixed ids 1010 and 1020, one
 * evaluation item, and two tool schemes, only one of them linked to the item. The tests cover the
 * inner questionnaire grid: list picking whose selection replaces the rows, guards on deleting one
 * row at a time and answered rows, and preview. They also cover the outer tool grid, with scheme
 * picking, hyperlinks, a query permission and a confirmed delete, and the copying and locking of
 * tools from a controlling template. Each test opens its own tool form, so state between steps
 * lives in that view and in the DataStore.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewToolPluginTest extends HostTestSupport {
    /**
     * Refilled by data() before each test. survey carries one evaluationitem entry row and talk
     * has none, and talk's tooltype is blank.
     */
    private DynamicObject org;
    private DynamicObject activity;
    private DynamicObject item;
    private DynamicObject survey;
    private DynamicObject talk;

    @Before
    public void data() {
        org = save("bos_org", "name", "BU");
        activity = save("oatr_reviewactivity", "name", "A1", "activitystatus", "B", "createorg", org);
        // The fixed ids let the tests hand literal 1010L and 1020L to pick and compare them
        // directly with what ids() returns.
        save("oatr_questionnaire", "id", 1010L, "number", "1010_S", "name", "self");
        save("oatr_questionnaire", "id", 1020L, "number", "1020_S", "name", "superior");
        item = save("oatr_evaluationitem", "number", "E1", "name", "potential");
        survey = save("oatr_reviewtoolscheme", "number", "S1", "name", "Survey", "tooltype", "10");
        // The entry row is added after the first save, so the scheme is saved a second time to
        // store it.
        survey.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", item);
        DataStore.save(survey);
        // The outer tool test expects this blank tooltype to show as "30" once the scheme is
        // picked into the tool.
        talk = save("oatr_reviewtoolscheme", "number", "S2", "name", "Talk", "tooltype", "");
    }

    /** The activity page embeds its review tool form (showReviewTool); the tool form opens with its plug-in. */
    private FormView openTool() {
        return openShown(open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT), "oatr_reviewtool");
    }

    /**
     * Reads field + ".id" as a long from each row in grid order, so every assertion also checks
     * the row order.
     */
    private static List<Long> ids(FormView tool, String entry, String field) {
        return tool.getModel().getEntryEntity(entry).stream().map(row -> row.getLong(field + ".id")).collect(Collectors.toList());
    }

    /**
     * rows[0] becomes the focused row, so at least one index is required. Calling with no rows
     * would throw ArrayIndexOutOfBoundsException, which is why the empty-selection test calls
     * selectRows itself.
     */
    private static void select(FormView tool, String entry, int... rows) {
        ((EntryGrid) tool.getControl(entry)).selectRows(rows, rows[0]);
    }

    @Test
    public void newToolTakesTheActivityAndItsOrgAndOnceSavedEditsItsQuestionnairesAndIsFoundAgain() {
        FormView tool = openTool();
        // The activity has no saved tool yet, so the form opens as a new record with the activity
        // and its createorg filled in.
        assertEquals(OperationStatus.ADDNEW, tool.getFormShowParameter().getStatus());
        assertEquals(activity.getPkValue(), tool.getModel().getDataEntity().getLong("reviewactivity.id"));
        assertEquals(org.getPkValue(), tool.getModel().getDataEntity().getLong("createorg.id"));
        assertEquals("系统内部", tool.getTexts().get("innertooltab"));
        // With no template on the activity the label stays hidden; the template test expects it
        // shown.
        assertFalse(tool.getVisible("lbl_toolsctlstg"));
        // Saving first gives the tool a primary key. The later add, pick and delete of row 1 then
        // leave only 1010.
        tool.invokeOperation("save");
        Object toolId = tool.getModel().getDataEntity().getPkValue();
        tool.invokeOperation("add");
        pick(tool, 1010L, 1020L);
        select(tool, "entryentity_inner", 1);
        tool.invokeOperation("deleteentry");
        assertEquals(Arrays.asList(1010L), ids(tool, "entryentity_inner", "questionnaire"));

        // Opening from the activity again now yields a bill parameter that points at the saved
        // tool, so the tool is found instead of being created afresh.
        assertEquals(toolId, ((BillShowParameter) openTool().getFormShowParameter()).getPkId());
    }

    @Test
    public void questionnairesFollowTheListSelection() {
        FormView tool = openTool();
        ((Control) tool.getControl("tabop_add")).click();
        // Clicking the tabop_add button opens a picker over oatr_questionnaire, and invoking the
        // add operation does the same later.
        assertEquals("oatr_questionnaire", ((ListShowParameter) tool.getLastShownForm()).getBillFormId());
        pick(tool, 1010L, 1020L);
        assertEquals(Arrays.asList(1010L, 1020L), ids(tool, "entryentity_inner", "questionnaire"));
        // Notifications are recorded as "level: message".
        assertEquals("success: 添加成功。", tool.getNotifications().get(0));
        // The tab caption carries the inner row count in parentheses, here 2.
        assertEquals("系统内部(2)", tool.getTexts().get("innertooltab"));

        tool.invokeOperation("add");
        // The second picker opens with the current rows preselected. Picking only 1020 then
        // replaces the grid rather than appending, which leaves [1020].
        assertEquals(Arrays.asList(1010L, 1020L), Arrays.asList(((ListShowParameter) tool.getLastShownForm()).getSelectedRows()));
        pick(tool, 1020L);
        assertEquals(Arrays.asList(1020L), ids(tool, "entryentity_inner", "questionnaire"));
    }

    @Test
    public void questionnaireWithAnswersCannotBeDeletedAndOnlyOneAtATime() {
        FormView tool = openTool();
        tool.invokeOperation("add");
        pick(tool, 1010L, 1020L);
        select(tool, "entryentity_inner", 0, 1);
        ((Control) tool.getControl("tabop_delete")).click();
        // Index 1 because index 0 holds the notice from the add. Two selected rows are refused
        // with a tip.
        assertEquals("tip: 一次只能操作一条数据。", tool.getNotifications().get(1));

        // An employee evaluation that points at question 1010 in this activity makes 1010 count as
        // answered, so deleting it throws. Question 1020 has no such row and deletes.
        save("oatr_employeeeval", "question", 1010L, "reviewactivity", activity);
        select(tool, "entryentity_inner", 0);
        try {
            tool.invokeOperation("deleteentry");
            fail();
        } catch (KDBizException e) {
            assertEquals("工具已存在问卷数据，无法删除。", e.getMessage());
        }
        select(tool, "entryentity_inner", 1);
        tool.invokeOperation("deleteentry");
        assertEquals(Arrays.asList(1010L), ids(tool, "entryentity_inner", "questionnaire"));
        // The notifications so far are the add success, the one-row tip and this delete success.
        // The tab count drops to 1.
        assertEquals("success: 删除成功。", tool.getNotifications().get(2));
        assertEquals("系统内部(1)", tool.getTexts().get("innertooltab"));
    }

    @Test
    public void deletingAQuestionnaireWithoutSelectionAsksForOne() {
        FormView tool = openTool();
        tool.invokeOperation("add");
        pick(tool, 1010L);
        ((EntryGrid) tool.getControl("entryentity_inner")).selectRows(new int[0], 0);

        tool.invokeOperation("deleteentry");

        // The last notification is read because the add already left one earlier in the list.
        assertEquals("tip: 请选择要执行的数据。", tool.getNotifications().get(tool.getNotifications().size() - 1));
        assertEquals(Arrays.asList(1010L), ids(tool, "entryentity_inner", "questionnaire"));
    }

    @Test
    public void previewOpensTheQuestionnaireLayoutReadOnly() {
        FormView tool = openTool();
        tool.invokeOperation("add");
        pick(tool, 1020L);
        select(tool, "entryentity_inner", 0);
        ((Control) tool.getControl("tabop_preview")).click();

        // The tests expect questionnaire 1020 to preview in oatr_superioreval_layout, opened
        // read-only with evalstatus "A".
        assertEquals("oatr_superioreval_layout", tool.getLastShownForm().getFormId());
        assertEquals(OperationStatus.VIEW, tool.getLastShownForm().getStatus());
        assertEquals("A", FormView.open(tool.getLastShownForm()).getModel().getValue("evalstatus"));
    }

    @Test
    public void outerToolsComeFromTheSchemesWithTheirEvaluationItemsAndLinks() {
        FormView tool = openTool();
        ((Control) tool.getControl("outer_add")).click();
        // outer_add opens a picker over oatr_reviewtoolscheme, and the picked schemes become rows
        // in pick order.
        ListShowParameter schemes = (ListShowParameter) tool.getLastShownForm();
        assertEquals("oatr_reviewtoolscheme", schemes.getBillFormId());
        pick(tool, survey.getPkValue(), talk.getPkValue());

        assertEquals(Arrays.asList(survey.getPkValue(), talk.getPkValue()), ids(tool, "entryentity_outer", "outer_tool"));
        DynamicObject first = tool.getModel().getEntryEntity("entryentity_outer").get(0);
        assertEquals("Survey", first.getString("toolname"));
        // The count equals the scheme's entry rows, and survey has exactly one.
        assertEquals(1, first.getInt("evaluationitem_num"));
        assertEquals("30", tool.getModel().getEntryEntity("entryentity_outer").get(1).getString("outer_tool.tooltype"));
        assertEquals("success: 操作成功。", tool.getNotifications().get(0));

        ((EntryGrid) tool.getControl("entryentity_outer")).clickHyperLink(0, "evaluationitem_num");
        FormShowParameter items = tool.getLastShownForm();
        assertEquals("oatr_outtoolrelevaluation", items.getFormId());
        assertEquals("Survey_评估项", items.getCaption());
        assertEquals(Arrays.asList(item.getPkValue()), SerializationUtils.fromJsonStringToList(items.getCustomParam("id"), Long.class));
        ((EntryGrid) tool.getControl("entryentity_outer")).clickHyperLink(1, "outer_name");
        BillShowParameter scheme = (BillShowParameter) tool.getLastShownForm();
        assertEquals(talk.getPkValue(), scheme.getPkId());
        assertEquals(OperationStatus.VIEW, scheme.getStatus());

        // After this function permission is revoked for user 1 on oatr_reviewtool, the same name
        // link throws instead of opening.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewtool", "47150e89000000ac", false);
        try {
            ((EntryGrid) tool.getControl("entryentity_outer")).clickHyperLink(1, "outer_name");
            fail();
        } catch (KDBizException e) {
            assertEquals("无“盘点工具”的“查询”权限，请联系管理员。", e.getMessage());
        }
    }

    @Test
    public void outerToolUsedByEvaluationsIsDeletedOnlyAfterConfirming() {
        FormView tool = openTool();
        tool.invokeOperation("outer_add");
        pick(tool, survey.getPkValue(), talk.getPkValue());
        // An evaluation entry on a review object of this activity makes survey count as used,
        // while talk stays unused.
        DynamicObject object = save("oatr_reviewobject", "number", "O1", "reviewactivity", activity);
        object.getDynamicObjectCollection("entryentity_eval").addNew().set("evaltool", survey);
        DataStore.save(object);

        // talk at row 1 is unused, so outer_delete removes it without a confirm and leaves only
        // survey.
        select(tool, "entryentity_outer", 1);
        ((Control) tool.getControl("outer_delete")).click();
        assertEquals(Arrays.asList(survey.getPkValue()), ids(tool, "entryentity_outer", "outer_tool"));

        select(tool, "entryentity_outer", 0);
        // Deleting the used survey first raises a confirm and leaves the row in place. Only
        // answering Yes empties the grid.
        tool.invokeOperation("outer_deleteentry");
        assertEquals("删除将会清空对应评估项已有数据，该操作不可撤销，确定要继续吗？", tool.getConfirms().get(0).message);
        assertEquals(1, tool.getModel().getEntryRowCount("entryentity_outer"));
        tool.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, tool.getModel().getEntryRowCount("entryentity_outer"));
    }

    @Test
    public void templateControlledToolsAreCopiedAndLocked() {
        // A template with toolsctlstg "1" and one inner and one outer row, once linked to the
        // activity, makes the tool form copy both rows. It also shows the label, hides outer_add
        // and locks inner row 0.
        DynamicObject template = save("oatr_reviewactivitytpl", "name", "T1", "toolsctlstg", "1");
        template.getDynamicObjectCollection("entryentity_inner").addNew().set("questionnaire", 1010L);
        DynamicObject outer = template.getDynamicObjectCollection("entryentity_outer").addNew();
        outer.set("outer_tool", survey);
        outer.set("toolname", "Survey");
        DataStore.save(template);
        activity.set("activitytemplate", template);
        DataStore.save(activity);

        FormView tool = openTool();

        assertEquals(Arrays.asList(1010L), ids(tool, "entryentity_inner", "questionnaire"));
        assertEquals(Arrays.asList(survey.getPkValue()), ids(tool, "entryentity_outer", "outer_tool"));
        assertTrue(tool.getVisible("lbl_toolsctlstg"));
        assertFalse(tool.getVisible("outer_add"));
        assertTrue(((EntryGrid) tool.getControl("entryentity_inner")).getLockedRows().contains(0));
    }
}
