/*
 * Drives the oatr_gridtemplate form and checks what its plug-in pushes to the gridconfigctl
 * control: the grid loaded on open, the page status, and a two-step save. On save the form first
 * asks the control for its grid and fails, then stores the JSON the control sends back through a
 * custom event. gridData reads only the latest map pushed to the control.
 */
package kd.tdc.oatr.formplugin.web.configure.gridtemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

public class GridTemplateEditTest extends HostTestSupport {
    /**
     * A two-block grid as the control sends it; it is stored verbatim in gridconfig_tag and
     * compared back as a string, so any change to its spacing or key order breaks the stored-value
     * check.
     */
    private static final String GRID = "{\"colorScheme\":\"#000000\",\"xAxisScales\":2,\"yAxisScales\":1,"
            + "\"gridBlocks\":[{\"number\":\"1\"},{\"number\":\"2\"}]}";

    @SuppressWarnings("unchecked")
    private static Map<String, Object> gridData(FormView view) {
        // Returns the data last set for gridconfigctl; the cast is unchecked, so a value that is
        // not a map fails here with ClassCastException.
        return (Map<String, Object>) view.getControlData().get("gridconfigctl");
    }

    @Test
    public void newTemplateGetsTheDefaultThreeByThreeGrid() {
        FormView view = openNew("oatr_gridtemplate");

        Map<String, Object> data = gridData(view);
        assertEquals("loadData", data.get("eventName"));
        assertEquals("edit", data.get("pageStatus"));
        GridConfigInfo grid = (GridConfigInfo) data.get("data");
        // A new template gets 3 columns and nine blocks, so index 8 is the ninth block, numbered
        // "9".
        assertEquals(3, grid.getxAxisScales());
        GridBlockInfo ninth = grid.getGridBlocks().get(8);
        assertEquals("9", ninth.getNumber());
        assertEquals("9号格子", ninth.getName().getText());
        assertEquals("rgba(39,111,245, 0.26)", ninth.getBackColor());
        assertEquals(9, view.getModel().getValue("gridnum"));
        // Filling in the default grid must leave the model marked as unchanged.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void storedTemplateShowsItsGridReadOnlyInViewStatus() {
        DynamicObject template = save("oatr_gridtemplate", "name", "2x1", "gridconfig_tag", GRID);

        FormView view = open("oatr_gridtemplate", template.getPkValue(), OperationStatus.VIEW);

        assertEquals("view", gridData(view).get("pageStatus"));
        assertEquals(2, ((GridConfigInfo) gridData(view).get("data")).getGridBlocks().size());
    }

    @Test
    public void saveAsksTheControlForTheGridThenSavesWhatItSends() {
        FormView view = openNew("oatr_gridtemplate");
        view.getModel().setValue("name", "2x1");

        // The first save only sends submitGridTemplateData to the control and fails, so nothing is
        // stored yet; the control's reply runs save again, which is why save is listed twice.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("submitGridTemplateData", gridData(view).get("eventName"));
        assertTrue(DataStore.loadAll("oatr_gridtemplate").isEmpty());
        view.customEvent("gridconfigctl", "submitGridTemplateData", GRID);

        DynamicObject stored = DataStore.loadAll("oatr_gridtemplate").get(0);
        assertEquals(GRID, stored.getString("gridconfig_tag"));
        assertTrue(stored.getDate("updatetime") != null);
        assertEquals(Arrays.asList("save", "save"), view.getInvokedOperations());
    }

    @Test
    public void submitRefreshesAndClosingIgnoresTheUpdateStamp() {
        DynamicObject template = save("oatr_gridtemplate", "name", "2x1", "gridconfig_tag", GRID);
        FormView view = open("oatr_gridtemplate", template.getPkValue(), OperationStatus.EDIT);

        view.invokeOperation("submit");
        view.customEvent("gridconfigctl", "submitGridTemplateData", GRID);
        // Submit makes the same round trip and then refreshes, and the stored status becomes "B".
        assertEquals(Arrays.asList("submit", "submit", "refresh"), view.getInvokedOperations());
        assertEquals("B", DataStore.load("oatr_gridtemplate", template.getPkValue()).getString("status"));

        view.invokeOperation("save");
        // A bare save leaves the model reporting a change, yet after close it must report none:
        // the update stamp alone does not count as an unsaved edit.
        assertTrue(view.getModel().getDataChanged());
        view.close();
        assertFalse(view.getModel().getDataChanged());
    }
}
