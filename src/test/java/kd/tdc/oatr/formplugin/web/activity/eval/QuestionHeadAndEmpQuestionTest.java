/*
 * Checks how the employee evaluation form opens. An edit request stays editable for evalstatus "A"
 * and becomes read-only for "D". The header is filled from the evaluated person, reached through
 * review object, talent file and person, plus the primary employment record. An evaluation with no
 * review object leaves the header's texts and control data untouched.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;

public class QuestionHeadAndEmpQuestionTest extends HostTestSupport {
    @Test
    public void onlyANotRatedEvaluationOpensEditable() {
        // Both are opened with EDIT requested, so only the status decides whether the form falls
        // back to VIEW.
        DynamicObject open = save("oatr_employeeeval", "evalstatus", "A");
        DynamicObject rated = save("oatr_employeeeval", "evalstatus", "D");

        FormView editable = open("oatr_employeeeval", open.getPkValue(), OperationStatus.EDIT);
        FormView readOnly = open("oatr_employeeeval", rated.getPkValue(), OperationStatus.EDIT);

        assertEquals(OperationStatus.EDIT, editable.getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, readOnly.getFormShowParameter().getStatus());
    }

    @Test
    public void headShowsThePrimaryEmploymentCardAndHidesEmptyFields() {
        DynamicObject org = save("bos_org", "name", "Sales");
        DynamicObject person = save("hr_person", "name", "Li Lei", "number", "E001", "headsculpture", "photos/li.png");
        // The non-primary record carries a position and the primary one does not. The header must
        // take the primary record, so position stays empty while adminorg shows Sales.
        save("hr_ermanfile", "person", person.getPkValue(), "isprimary", false, "adminorg", org.getPkValue(), "position", "Clerk");
        save("hr_ermanfile", "person", person.getPkValue(), "isprimary", true, "adminorg", org.getPkValue());
        DynamicObject talentFile = save("tdcs_talentfile", "person", person.getPkValue());
        DynamicObject reviewObject = save("oatr_reviewobject", "talentfile", talentFile.getPkValue());
        DynamicObject question = save("oatr_employeeeval", "reviewobject", reviewObject.getPkValue());

        FormView view = open("oatr_employeeeval", question.getPkValue(), OperationStatus.EDIT);

        assertEquals("http://localhost/image/photos/li.png", view.getControlData().get("headsculpture"));
        assertEquals("Li Lei", view.getTexts().get("name"));
        assertEquals("E001", view.getTexts().get("number"));
        assertEquals("Sales", view.getTexts().get("adminorg"));
        assertFalse(view.getTexts().containsKey("position"));
        // The flex of an empty field is hidden.
        assertFalse(view.getVisible("position_flex"));
        // name_flex was never set and reads null, so only the flexes of empty fields are touched.
        assertNull(view.getVisible("name_flex"));
    }

    @Test
    public void headWithoutReviewObjectKeepsItsDesign() {
        DynamicObject question = save("oatr_employeeeval");

        FormView view = open("oatr_employeeeval", question.getPkValue(), OperationStatus.EDIT);

        // Both maps stay empty, which means no header value was written at all.
        assertTrue(view.getTexts().isEmpty());
        assertTrue(view.getControlData().isEmpty());
    }
}
