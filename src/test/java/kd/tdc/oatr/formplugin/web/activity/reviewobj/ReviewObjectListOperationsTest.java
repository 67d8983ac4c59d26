/*
 * Tests review object list operations that go through a pop-up or picker (change evaluator, change
 * group, invite superiors), the invite-employees operation that runs at once, and the per-object
 * question count columns and their links. Each test calls openReviewObjectList, which saves a new
 * activity, two groups and two objects into the fields and opens the list on that activity. Pop-up
 * operations follow one order. The first invoke opens the pop-up. Its submit invokes the same
 * operation again with pop_submit set to 1 and the choice in a variable such as op_pop_data. The
 * list is then refreshed. Refusals for gone rows or lost collaborator rights show as a
 * notification or confirm, with no form shown.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.utils.JsonUtils;

/** Review-object list operations through a pop-up; the question counts. */
public class ReviewObjectListOperationsTest extends HostTestSupport {
    /**
     * Reassigned by every openReviewObjectList call, so a test that calls it twice works on the
     * second call's records.
     */
    private DynamicObject activity;
    /**
     * Group Sales, which holds both objects; a second group, Lab, is saved but not kept in a
     * field.
     */
    private DynamicObject sales;
    private DynamicObject ann;
    private DynamicObject bob;
    /**
     * Person set as the superior evaluator of both objects.
     */
    private DynamicObject boss;

    /**
     * Opens the list with only the bill form id and the activity id. With collaborationFlag 1 it
     * opens as a collaborator. No group saved here has a collaborator entry, so collaborator
     * checks refuse.
     */
    private ListView openReviewObjectList(String collaborationFlag) {
        activity = save("oatr_reviewactivity", "name", "2026", "activitystatus", "B");
        sales = save("oatr_reviewgroup", "name", "Sales", "reviewactivity", activity.getPkValue());
        save("oatr_reviewgroup", "name", "Lab", "reviewactivity", activity.getPkValue());
        boss = save("hr_person", "name", "Boss");
        ann = save("oatr_reviewobject", "name", "Ann", "reviewactivity", activity.getPkValue(), "reviewgroup", sales.getPkValue(),
                "supereval", Collections.singletonList(boss.getPkValue()));
        bob = save("oatr_reviewobject", "name", "Bob", "reviewactivity", activity.getPkValue(), "reviewgroup", sales.getPkValue(),
                "supereval", Collections.singletonList(boss.getPkValue()));
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activity.getLong("id"));
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        return ListView.open(parameter);
    }

    @Test
    public void changeEvaluatorOpensThePopupAndRunsTheOperationWithItsChoice() {
        ListView list = openReviewObjectList("0");
        list.setSelectedRows(ann.getPkValue());
        list.invokeOperation(ReviewObjectChangeEvaluatorList.DO_NOTHING_CHANGE_EVALUATOR);
        FormView popup = openShown(list, "oatr_changevaluators");
        assertEquals("oatr_changevaluators", popup.getFormId());
        // Sets boss as the new superior in the pop-up's first row.
        popup.getModel().setValue("newsuperior", Collections.singletonList(boss.getPkValue()), 0);
        popup.invokeOperation(ReviewObjectChangeEvaluatorPopPlugin.DONOTHING_CHANGEEVAL);

        OperateOption option = list.getInvokedOption(ReviewObjectChangeEvaluatorList.DO_NOTHING_CHANGE_EVALUATOR);
        // The operation runs twice, once from the click that opened the pop-up and once from the
        // pop-up's submit, and the list refresh follows.
        assertEquals(Arrays.asList("donothing_changeevaluator", "donothing_changeevaluator", "refresh"), list.getInvokedOperations());
        assertEquals("1", option.getVariableValue("pop_submit"));
        // op_pop_data maps each object id to its new evaluator ids; here it maps Ann to boss.
        Map<Long, List<Long>> chosen = JsonUtils.toObject(option.getVariableValue("op_pop_data"), new TypeReference<Map<Long, List<Long>>>() { });
        assertEquals(Collections.singletonMap(ann.getLong("id"), Collections.singletonList(boss.getLong("id"))), chosen);
    }

    @Test
    public void anOperationOnRowsGoneSinceOrByALostCollaboratorOpensNothing() {
        ListView list = openReviewObjectList("0");
        list.setSelectedRows(ann.getPkValue());
        // Ann is deleted after being selected, so the operation finds the row gone and opens
        // nothing.
        DataStore.delete("oatr_reviewobject", ann.getPkValue());
        list.invokeOperation(ReviewObjectChangeEvaluatorList.DO_NOTHING_CHANGE_EVALUATOR);
        assertTrue(list.getNotifications().contains("error: 数据已不存在，无法继续操作，请刷新页面。"));
        assertNull(list.getLastShownForm());

        // The second call builds a new activity and new objects. With flag 1 and no collaborator
        // entry, the change-group click gets a confirm about changed rights instead of a picker.
        ListView collaborator = openReviewObjectList("1");
        collaborator.setSelectedRows(bob.getPkValue());
        collaborator.invokeOperation(ReviewObjectChangeGroupList.BTN_CHANGE_GROUP);
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", collaborator.getConfirms().get(0).message);
        assertNull(collaborator.getLastShownForm());
    }

    @Test
    public void questionCountsShowPerObjectAndTheirLinksOpenTheQuestionList() {
        ListView list = openReviewObjectList("0");
        // Review tool of the activity with two questionnaires, each assigned to Sales in its inner
        // entry.
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity.getPkValue());
        for (String number : Arrays.asList("1010_S", "1020_S")) {
            DynamicObject row = tool.getDynamicObjectCollection("entryentity_inner").addNew();
            row.set("questionnaire", save("oatr_questionnaire", "number", number));
            row.set("inner_reviewgroup", Collections.singletonList(sales.getPkValue()));
        }
        DataStore.save(tool);
        // The list control is updated once the tool is stored, before the counts are read.
        list.updateView("billlistap");
        // Two employee evaluation rows for Ann and one superior evaluation row for Bob give the
        // counts 2, 0 and 1 checked below.
        save("oatr_employeeeval", "reviewobject", ann.getPkValue());
        save("oatr_employeeeval", "reviewobject", ann.getPkValue());
        save("oatr_superioreval", "reviewobject", bob.getPkValue());
        list.invokeOperation("refresh");
        // The test does not fix the row order, so it looks up Ann's row index and takes the other
        // row as Bob's.
        int annRow = list.getRows().get(0).getPkValue().equals(ann.getPkValue()) ? 0 : 1;
        assertEquals(2L, list.getCellText(annRow, "empquestionnum"));
        assertEquals(0L, list.getCellText(annRow, "superiorquestionnum"));
        assertEquals(1L, list.getCellText(1 - annRow, "superiorquestionnum"));

        // Clicking a count opens the employee evaluation list, with the object's id as the
        // reviewobject param.
        list.clickHyperLink(ann.getPkValue(), "empquestionnum");
        ListShowParameter questions = (ListShowParameter) list.getLastShownForm();
        assertEquals("oatr_employeeeval", questions.getBillFormId());
        assertEquals(ann.getLong("id"), (long) questions.getCustomParam("reviewobject"));
        int shown = list.getShownForms().size();
        // Ann's superior count is 0, and clicking it adds no shown form.
        list.clickHyperLink(ann.getPkValue(), "superiorquestionnum");
        assertEquals(shown, list.getShownForms().size());
    }

    @Test
    public void countLinksNeedTheQueryRightAndForACollaboratorTheObjectsGroup() {
        // Opened as a collaborator without a collaborator entry, so the count link is refused with
        // the changed-rights message and nothing opens.
        ListView list = openReviewObjectList("1");
        save("oatr_employeeeval", "reviewobject", ann.getPkValue());
        list.clickHyperLink(ann.getPkValue(), "empquestionnum");
        assertTrue(list.getNotifications().contains("error: 你的权限已发生变更，无法继续操作，请刷新或重新打开页面。"));
        assertNull(list.getLastShownForm());

        // Once this permission item is switched off for user 1, the refusal becomes the missing
        // query right message.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewobject", "47150e89000000ac", false);
        list.clickHyperLink(ann.getPkValue(), "empquestionnum");
        assertTrue(list.getNotifications().get(list.getNotifications().size() - 1).startsWith("error: 无“盘点对象”的“查询”权限"));
    }

    @Test
    public void changeGroupPicksAGroupOfTheActivityAndRunsTheOperationWithIt() {
        ListView list = openReviewObjectList("0");
        // Group outside the activity, which the picker must not offer.
        save("oatr_reviewgroup", "name", "Elsewhere");
        list.setSelectedRows(ann.getPkValue());
        list.invokeOperation(ReviewObjectChangeGroupList.BTN_CHANGE_GROUP);
        // pick returns the picker list, which offers only the activity's groups, Sales then Lab.
        ListView picker = pick(list, sales.getPkValue());
        assertEquals(Arrays.asList("Sales", "Lab"), picker.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList()));

        OperateOption option = list.getInvokedOption(ReviewObjectChangeGroupList.BTN_CHANGE_GROUP);
        assertEquals("1", option.getVariableValue("pop_submit"));
        // The chosen group id reaches the operation as a string in after_reviewgroup.
        assertEquals(sales.getString("id"), option.getVariableValue("after_reviewgroup"));
        assertEquals(Arrays.asList("donothing_changegroup", "donothing_changegroup", "refresh"), list.getInvokedOperations());
    }

    @Test
    public void inviteSuperiorsKeepsSelectedTheObjectsChosenInThePopup() {
        ListView list = openReviewObjectList("0");
        list.setSelectedRows(ann.getPkValue(), bob.getPkValue());
        list.invokeOperation(ReviewObjectInviteFillEvalList.DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL);
        FormView popup = openShown(list, "oatr_invitsuperiorpopup");
        EntryGrid grid = popup.getControl("entryentity");
        // Finds which entry row holds Ann, because the pop-up row order is not fixed, and selects
        // only that row.
        int annRow = popup.getModel().getEntryEntity("entryentity").get(0).getLong("reviewobject.id") == ann.getLong("id") ? 0 : 1;
        grid.selectRows(new int[] {annRow}, annRow);
        popup.invokeOperation(ReviewObjectInviteSuperiorFillEvalPopPlugin.DONOTHING_CHANGEEVAL);

        // The pop-up's choice narrows the list selection from both objects to Ann alone.
        assertEquals(Collections.singletonList(ann.getPkValue()),
                list.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList()));
        OperateOption option = list.getInvokedOption(ReviewObjectInviteFillEvalList.DO_NOTHING_INVITE_SUPERIOR_FILL_EVAL);
        Map<Long, Set<Long>> invited = JsonUtils.toObject(option.getVariableValue("op_pop_data"), new TypeReference<Map<Long, Set<Long>>>() { });
        assertEquals(Collections.singleton(ann.getLong("id")), invited.keySet());
    }

    @Test
    public void inviteEmployeesRunsWithTheActivityAndRefreshes() {
        ListView list = openReviewObjectList("0");
        list.setSelectedRows(bob.getPkValue());
        // Runs without a pop-up: the activity id is passed as a string in reviewactivity, then the
        // list refreshes.
        list.invokeOperation(ReviewObjectInviteFillEvalList.DO_NOTHING_INVITE_EMP_FILL_EVAL);
        assertEquals(activity.getString("id"), list.getInvokedOption(ReviewObjectInviteFillEvalList.DO_NOTHING_INVITE_EMP_FILL_EVAL)
                .getVariableValue("reviewactivity"));
        assertEquals(Arrays.asList("donothing_inviteempfilleval", "refresh"), list.getInvokedOperations());
    }
}
