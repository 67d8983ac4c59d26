/*
 * Opens the calibration session head form with fixed custom parameters and checks its labels. The
 * status code is mapped to a name and a font colour. An unknown code gets empty text and no
 * colour, and an empty activity description is shown as "-".
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;

public class CalibrateSessionHeadPluginTest extends HostTestSupport {

    /**
     * Every head gets the same name, number and activity id. Only the status and description vary.
     */
    private static FormView openHead(String status, String desc) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_calibratesessionhead");
        parameter.setCustomParam("name", "sales session");
        parameter.setCustomParam("number", "CS-01");
        parameter.setCustomParam("status", status);
        parameter.setCustomParam("activitydesc", desc);
        parameter.setCustomParam("activityId", 5L);
        return FormView.open(parameter);
    }

    @Test
    public void labelsShowTheParamsAndTheStatusNameInItsColour() {
        // Code "B" shows as "进行中" in #1BA854. The empty description turns into "-".
        FormView head = openHead("B", "");

        assertEquals("sales session", head.getTexts().get("name"));
        assertEquals("CS-01", head.getTexts().get("number"));
        assertEquals("-", head.getTexts().get("activitydesc"));
        assertEquals("进行中", head.getTexts().get("status"));
        assertEquals("#1BA854", head.getControlMetadata().get("status").get("foreColor"));
    }

    @Test
    public void anUnknownStatusGetsNoNameAndNoColour() {
        // Code "Z" has no mapping, so the status text is empty and no foreColor entry is written.
        // A non-empty description passes through unchanged.
        FormView head = openHead("Z", "desc");

        assertEquals("", head.getTexts().get("status"));
        assertEquals(0, head.getControlMetadata().get("status").size());
        assertEquals("desc", head.getTexts().get("activitydesc"));
    }
}
