/*
 * Opens the oatr_keyeventdlg dialog directly with custom parameters and checks two rules. In EDIT
 * status the passed event name and date fill the model, and the current user is set as
 * eventmodify. Confirming returns a map that holds the caller's row index and the dialog's own
 * data entity.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tdc.oatr.HostTestSupport;

public class KeyEventPluginTest extends HostTestSupport {
    @Test
    public void editModePrefillsTheEventAndStampsTheModifier() {
        save("bos_user", "id", 7L, "name", "editor");
        RequestContext.get().setCurrUserId(7L);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_keyeventdlg");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("eventname", "kick-off");
        parameter.setCustomParam("eventdate", new Date(0));

        FormView dialog = FormView.open(parameter);

        assertEquals("kick-off", dialog.getModel().getValue("eventname"));
        assertEquals(new Date(0), dialog.getModel().getValue("eventdate"));
        // The modifier comes from the request context's current user, 7 here, not from a custom
        // parameter.
        assertEquals(7L, dialog.getModel().getDataEntity().getLong("eventmodify.id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyOperationHandsTheEventAndRowBack() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_keyeventdlg");
        parameter.setCustomParam("key_event_entry_row", 2);
        FormView dialog = FormView.open(parameter);

        dialog.invokeOperation("btnok");

        Map<String, Object> returned = (Map<String, Object>) dialog.getReturnData();
        assertEquals(2, returned.get("key_event_entry_row"));
        // assertSame: the dialog's own entity object is returned, not an equal copy.
        assertSame(dialog.getModel().getDataEntity(), returned.get("key_event_data"));
    }
}
