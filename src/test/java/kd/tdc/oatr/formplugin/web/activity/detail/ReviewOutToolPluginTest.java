/*
 * Tests the outer review tool form, which openOutTool opens with a collaboration flag and an
 * activity id passed as custom parameters. In the plain case the test fills type, name and
 * description and clicks btnsave. It then expects the fields to come back to the caller as a map,
 * the form to close and the record to be stored under the id the form held from opening. In
 * collaboration mode, with the current user switched before saving, it expects a confirm instead,
 * an open form and nothing stored.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewOutToolPluginTest extends HostTestSupport {
    /**
     * Each call opens a new form. The flag goes in as a string and the activity id unchanged, so
     * callers pass 0L when no activity is involved.
     */
    private static FormView openOutTool(String collaborationFlag, Object activityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_reviewouttool");
        parameter.setCustomParam("collaboration_flag", collaborationFlag);
        parameter.setCustomParam("activityId", activityId);
        return FormView.open(parameter);
    }

    @Test
    public void savedOuterToolIsReturnedToTheParentAndTheFormCloses() {
        FormView view = openOutTool("0", 0L);
        Object id = view.getModel().getValue("id");
        // The new record already holds a non-zero id before any save, and the later checks compare
        // the returned map and the stored row against this value.
        assertNotEquals(0L, id);
        view.getModel().setValue("type", "10");
        view.getModel().setValue("name", "Survey");
        view.getModel().setValue("description", "yearly");

        ((Button) view.getControl("btnsave")).click();

        @SuppressWarnings("unchecked")
        Map<String, Object> returned = (Map<String, Object>) view.getReturnData();
        assertEquals("Survey", returned.get("name"));
        assertEquals("10", returned.get("type"));
        assertEquals(id, returned.get("id"));
        assertTrue(view.isClosed());
        // Loading from DataStore shows the click persisted the record and did not only hand the
        // values back.
        assertEquals("Survey", DataStore.load("oatr_reviewouttool", id).getString("name"));
    }

    @Test
    public void collaboratorWhoLostTheGroupCannotSave() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "A1", "activitystatus", "B");
        FormView view = openOutTool("1", activity.getPkValue());
        // The user changes after the form has opened, so the check at save time sees a different
        // user from the one who opened it with flag "1".
        RequestContext.get().setCurrUserId(99L);

        ((Button) view.getControl("btnsave")).click();

        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", view.getConfirms().get(0).message);
        assertFalse(view.isClosed());
        // The id assigned when the form opened must have no stored row.
        assertFalse(DataStore.exists("oatr_reviewouttool", view.getModel().getValue("id")));
    }
}
