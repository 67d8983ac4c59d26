/*
 * Drives the question list opened for one review object. Each of two objects gets one question of
 * the given bill form, and only the question whose object id is passed as the reviewobject custom
 * parameter may be listed. A hyperlink on a question opens it read-only. Terminate first shows a
 * modal reason form. Closing that form runs nothing more, while OK reruns the operation with the
 * reason and then refreshes the list.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.utils.JsonUtils;

public class ReviewObjectQuestionListTest extends HostTestSupport {
    /**
     * Set by openQuestions to the first object's question, which is the only row the filtered list
     * should show.
     */
    private DynamicObject question;

    private ListView openQuestions(String billFormId) {
        DynamicObject object = save("oatr_reviewobject", "name", "Ann");
        DynamicObject other = save("oatr_reviewobject", "name", "Bob");
        question = save(billFormId, "reviewobject", object.getPkValue());
        // This question belongs to the other object, so a row count of 1 proves the reviewobject
        // filter works.
        save(billFormId, "reviewobject", other.getPkValue());
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setCustomParam("reviewobject", object.getLong("id"));
        return ListView.open(parameter);
    }

    @Test
    public void listShowsTheObjectsQuestionsAndOpensThemInViewStatus() {
        ListView list = openQuestions("oatr_superioreval");
        assertEquals(1, list.getRows().size());
        assertEquals(question.getPkValue(), list.getRows().get(0).getPkValue());
        list.clickHyperLink(question.getPkValue(), "number");
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) list.getLastShownForm()).getStatus());
    }

    @Test
    public void terminateAsksForTheReasonThenRunsTheOperationWithIt() throws Exception {
        ListView list = openQuestions("oatr_employeeeval");
        list.setSelectedRows(question.getPkValue());
        list.invokeOperation(ReviewObjectQuestionList.DO_NOTHING_TERMINAL);
        FormShowParameter popup = list.getLastShownForm();
        assertEquals("oatr_terminatequestion", popup.getFormId());
        assertEquals(ShowType.Modal, popup.getOpenStyle().getShowType());
        // Closing the reason form without confirming must leave the operation log at the single
        // original invocation.
        FormView.open(popup).close();
        assertEquals(Arrays.asList(ReviewObjectQuestionList.DO_NOTHING_TERMINAL), list.getInvokedOperations());

        list.invokeOperation(ReviewObjectQuestionList.DO_NOTHING_TERMINAL);
        FormView dialog = FormView.open(list.getLastShownForm());
        dialog.getModel().setValue("terminatedesc", "left the company");
        dialog.invokeOperation("btnok");

        assertTrue(dialog.isClosed());
        // The log holds the first click, the second click, the rerun triggered by OK, and then the
        // refresh.
        assertEquals(Arrays.asList("donothing_terminal", "donothing_terminal", "donothing_terminal", "refresh"), list.getInvokedOperations());
        // The rerun carries pop_submit "1" and the reason as JSON keyed by locale, read back here
        // under zh_CN.
        assertEquals("1", list.getInvokedOption("donothing_terminal").getVariableValue("pop_submit"));
        Map<String, String> reason = JsonUtils.toObject(
                list.getInvokedOption("donothing_terminal").getVariableValue("op_pop_data"), new TypeReference<Map<String, String>>() { });
        assertEquals("left the company", reason.get("zh_CN"));
    }
}
