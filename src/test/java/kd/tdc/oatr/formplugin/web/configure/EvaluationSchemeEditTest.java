/*
 * Checks the evaluation scheme form. On load, each entry row shows the capacity item of its
 * evaluation item without marking the model changed. The addrow operation opens an evaluation item
 * picker limited to the scheme's creating org, preselects the items already present and appends
 * only items not yet in the entry. pickAgain returns a selection from an opened ListView to its
 * parent.
 */
package kd.tdc.oatr.formplugin.web.configure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.HostTestSupport;

public class EvaluationSchemeEditTest extends HostTestSupport {
    @Test
    public void loadingTakesEachRowsCapacityItemFromItsEvaluationItem() {
        DynamicObject capacity = save("hbss_capacityitem", "name", "leadership");
        DynamicObject item = save("oatr_evaluationitem", "name", "lead", "capacityitem", capacity.getPkValue());
        DynamicObject scheme = save("oatr_evaluationscheme", "name", "scheme");
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", item.getPkValue());
        // A second row with no evaluation item must load with an empty capacity item.
        scheme.getDynamicObjectCollection("entryentity").addNew();
        kd.bos.orm.DataStore.save(scheme);

        FormView view = open("oatr_evaluationscheme", scheme.getPkValue(), OperationStatus.EDIT);

        assertEquals(capacity.getLong("id"), view.getModel().getEntryEntity("entryentity").get(0).getLong("capacityitem.id"));
        assertEquals(null, view.getModel().getValue("capacityitem", 1));
        // Filling in capacity items on load must not count as a user change.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void addRowPicksItemsOfTheCreatingOrgAndAddsOnlyNewOnes() {
        DynamicObject org = save("bos_org", "name", "HQ");
        DynamicObject other = save("bos_org", "name", "branch");
        DynamicObject capacity = save("hbss_capacityitem", "name", "leadership");
        DynamicObject kept = save("oatr_evaluationitem", "name", "kept", "useorg", org.getPkValue());
        DynamicObject added = save("oatr_evaluationitem", "name", "added", "useorg", org.getPkValue(),
                "capacityitem", capacity.getPkValue());
        // An item of another org must not appear in the picker list.
        save("oatr_evaluationitem", "name", "elsewhere", "useorg", other.getPkValue());
        DynamicObject scheme = save("oatr_evaluationscheme", "name", "scheme", "createorg", org.getPkValue());
        scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", kept.getPkValue());
        kd.bos.orm.DataStore.save(scheme);
        FormView view = open("oatr_evaluationscheme", scheme.getPkValue(), OperationStatus.EDIT);

        view.invokeOperation("addrow");
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_evaluationitem", picker.getBillFormId());
        // Only the item already in the entry is preselected, by its long id.
        assertArrayEquals(new Object[] {kept.getLong("id")}, picker.getSelectedRows());
        ListView list = ListView.open(picker);
        assertEquals(Arrays.asList("kept", "added"), list.getRows().stream().map(r -> r.getString("name")).collect(Collectors.toList()));
        // Returning both kept and added appends only added, for two rows, and fills its capacity
        // item from the evaluation item.
        pickAgain(view, list, kept.getPkValue(), added.getPkValue());

        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(added.getLong("id"), rows.get(1).getLong("evaluationitem.id"));
        assertEquals(capacity.getLong("id"), rows.get(1).getLong("capacityitem.id"));
    }

    /**
     * Selects the given keys in an opened list, returns them to the parent and then closes the
     * list, so the parent receives the rows before the list is gone.
     */
    static void pickAgain(FormView parent, ListView list, Object... pks) {
        list.setSelectedRows(pks);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }
}
