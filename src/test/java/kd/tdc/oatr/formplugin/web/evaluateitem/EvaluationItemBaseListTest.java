/*
 * Checks the evaluation item list's ref_capacityitem operation, which opens a picker of capacity
 * items and creates one evaluation item for each pick, and checks the number field of the edit
 * form. Creation depends on a code rule for oatr_evaluationitem; without one the list posts an
 * error and stores nothing.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class EvaluationItemBaseListTest extends HostTestSupport {
    @Test
    public void referencingCapacityItemsCreatesOneEvaluationItemEach() {
        // Any registered code rule lets creation go ahead; the second test leaves it out and
        // expects nothing to be created.
        CodeRuleServiceHelper.setCodeRule("oatr_evaluationitem", new CodeRuleInfo());
        DynamicObject org = save("bos_org", "name", "HQ");
        // HQ becomes the current org, which the created items take as their use org.
        RequestContext.get().setOrgId(org.getLong("id"));
        DynamicObject lead = save("hbss_capacityitem", "name", "leadership", "enable", "1");
        DynamicObject drive = save("hbss_capacityitem", "name", "drive", "enable", "1");
        // A disabled item (enable "0"), so the picker offers only the two enabled ones.
        save("hbss_capacityitem", "name", "retired", "enable", "0");
        ListView list = openList("oatr_evaluationitem");

        list.invokeOperation("ref_capacityitem");
        ListView picker = ListView.open((ListShowParameter) list.getLastShownForm());
        assertEquals(2, picker.getRows().size());
        pick(list, lead.getPkValue(), drive.getPkValue());

        List<DynamicObject> items = DataStore.loadAll("oatr_evaluationitem");
        assertEquals(2, items.size());
        assertEquals("leadership", items.get(0).getString("name"));
        // Items come back in pick order, each linked by id to the capacity item it was made from.
        assertEquals(lead.getLong("id"), items.get(0).getLong("capacityitem.id"));
        assertEquals(org.getLong("id"), items.get(1).getLong("useorg.id"));
        assertEquals("5", items.get(1).getString("ctrlstrategy"));
        assertEquals(Arrays.asList("success: 引用能力素质项成功。"), list.getNotifications());
        // Both new items are listed as rows after the pick.
        assertEquals(2, list.getRows().size());
    }

    @Test
    public void withoutACodeRuleNothingIsCreated() {
        DynamicObject lead = save("hbss_capacityitem", "name", "leadership", "enable", "1");
        ListView list = openList("oatr_evaluationitem");

        list.invokeOperation("ref_capacityitem");
        pick(list, lead.getPkValue());

        assertTrue(DataStore.loadAll("oatr_evaluationitem").isEmpty());
        assertEquals(Arrays.asList("error: 未设置评估项编码规则，请联系系统管理员。"), list.getNotifications());
    }

    @Test
    public void editFormDropsTheNumbersEmptyTip() {
        FormView view = openNew("oatr_evaluationitem");

        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> item = (java.util.Map<String, Object>) view.getControlMetadata().get("number").get("item");
        // The key must stay in the metadata with a null value; the test treats that as the empty
        // tip being dropped.
        assertTrue(item.containsKey("emptytip"));
        assertNull(item.get("emptytip"));
    }
}
