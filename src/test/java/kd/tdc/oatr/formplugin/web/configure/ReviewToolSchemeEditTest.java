/*
 * Checks the review tool scheme form. Loading fills each row's capacity item from its evaluation
 * item, leaves rows without one empty and keeps the model unchanged. The isOnlyView custom
 * parameter hides the modify, disable, submit and audit buttons, and addrow appends picked items
 * along with their capacity items.
 */
package kd.tdc.oatr.formplugin.web.configure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewToolSchemeEditTest extends HostTestSupport {
    /**
     * Both fields are set by schemeWithItem, so a test must call it before using them.
     */
    private DynamicObject capacity;
    private DynamicObject item;

    /**
     * Saves one capacity item, one evaluation item pointing at it and a scheme with a single row
     * for that item.
     */
    private DynamicObject schemeWithItem() {
        capacity = save("hbss_capacityitem", "name", "leadership");
        item = save("oatr_evaluationitem", "name", "lead", "capacityitem", capacity.getPkValue());
        DynamicObject scheme = save("oatr_reviewtoolscheme", "name", "tool scheme");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", item.getPkValue());
        DataStore.save(scheme);
        return scheme;
    }

    @Test
    public void loadingTakesCapacityItemsFromEvaluationItemsAndSkipsEmptyRows() {
        DynamicObject scheme = schemeWithItem();
        // An extra empty row is saved to check that it loads without a capacity item.
        scheme.getDynamicObjectCollection("entryentity").addNew();
        DataStore.save(scheme);

        FormView view = open("oatr_reviewtoolscheme", scheme.getPkValue(), OperationStatus.EDIT);

        assertEquals(capacity.getLong("id"), view.getModel().getEntryEntity("entryentity").get(0).getLong("capacityitem.id"));
        assertNull(view.getModel().getEntryEntity("entryentity").get(1).get("capacityitem"));
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void onlyViewParameterHidesTheEditingButtons() {
        DynamicObject scheme = schemeWithItem();
        kd.bos.base.BaseShowParameter parameter = new kd.bos.base.BaseShowParameter();
        parameter.setFormId("oatr_reviewtoolscheme");
        parameter.setPkId(scheme.getPkValue());
        parameter.setCustomParam("isOnlyView", "1");

        FormView onlyView = FormView.open(parameter);
        FormView normal = open("oatr_reviewtoolscheme", scheme.getPkValue(), OperationStatus.EDIT);

        for (String key : new String[] {"bar_modify", "bar_disable", "bar_submit", "bar_audit"}) {
            assertFalse(onlyView.getVisible(key));
            // Without the parameter the form leaves button visibility unset, so getVisible returns
            // null rather than true.
            assertNull(normal.getVisible(key));
        }
    }

    @Test
    public void addRowAddsPickedItemsWithTheirCapacityItems() {
        DynamicObject scheme = schemeWithItem();
        DynamicObject second = save("oatr_evaluationitem", "name", "second", "capacityitem", capacity.getPkValue());
        FormView view = open("oatr_reviewtoolscheme", scheme.getPkValue(), OperationStatus.EDIT);

        view.invokeOperation("addrow");
        // item is already row 0; picking it again together with second still gives two rows, so
        // the repeated item is not added twice.
        pick(view, item.getPkValue(), second.getPkValue());

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(second.getLong("id"), view.getModel().getEntryEntity("entryentity").get(1).getLong("evaluationitem.id"));
        assertEquals(capacity.getLong("id"), view.getModel().getEntryEntity("entryentity").get(1).getLong("capacityitem.id"));
    }
}
