/*
 * Checks that the evaluation item list form shows only the items whose ids arrive in its "id"
 * custom parameter. Three items are saved, the first and third are passed, and the list must
 * contain E1 and E3 in that order.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;

public class ReviewOutToolRelEvaluationItemPluginTest extends HostTestSupport {
    @Test
    public void listShowsOnlyTheToolsEvaluationItems() {
        DynamicObject first = save("oatr_evaluationitem", "number", "E1");
        save("oatr_evaluationitem", "number", "E2");
        DynamicObject third = save("oatr_evaluationitem", "number", "E3");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_outtoolrelevaluation");
        // The ids travel as one JSON string and not as a list. Leaving E2 out means a list that
        // ignored the filter would fail the assertion.
        parameter.setCustomParam("id", SerializationUtils.toJsonString(Arrays.asList(first.getPkValue(), third.getPkValue())));

        FormView view = FormView.open(parameter);

        BillList list = view.getControl("billlistap");
        assertEquals(Arrays.asList("E1", "E3"),
                list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList()));
    }
}
