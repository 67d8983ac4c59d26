/*
 * Tests the change-evaluator and invite-superior popups that open from the review-object list.
 * openPopup saves a fresh activity and opens its object list on the alreadyjoin node. It then sets
 * cancelDataRight on that list's show parameter, shows the popup from it with the chosen ids in
 * list_select_review_objs, and opens the popup. The tests read the popup's grid rows and run its
 * confirm operation. They then check the returned JSON, the notifications and confirms, and
 * whether the popup closed.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.utils.JsonUtils;

public class ReviewObjectEvaluatorPopupsTest extends HostTestSupport {
    /**
     * Every id must be a Long, since each is cast before being put into the selected-object list.
     */
    private static FormView openPopup(String formId, boolean cancelDataRight, Object... ids) {
        ListView parent = ReviewObjectDynamicColumnListTest.openObjectList(save("oatr_reviewactivity", "name", "2026").getPkValue(),
                "alreadyjoin", "oatr_reviewobject");
        // The parent's cancelDataRight flag is what the confirm operation checks: when true, it
        // stops with a confirm dialog rather than a tip.
        parent.getFormShowParameter().setCancelDataRight(cancelDataRight);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        List<Long> selected = new ArrayList<>();
        Arrays.stream(ids).forEach(id -> selected.add((Long) id));
        parameter.setCustomParam("list_select_review_objs", selected);
        parent.showForm(parameter);
        return FormView.open(parameter);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void changeEvaluatorListsTheLiveObjectsWithLockedLinksAndReturnsTheNewSuperiors() {
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann");
        DynamicObject bob = save("oatr_reviewobject", "name", "Bob");
        DynamicObject boss = save("hr_person", "name", "Boss");
        DynamicObject chief = save("hr_person", "name", "Chief");
        // 99999L matches no saved object; the grid still lists just Ann and Bob, so ids without a
        // live object are dropped.
        FormView view = openPopup("oatr_changevaluators", false,
                ann.getPkValue(), 99999L, bob.getPkValue());

        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("Bob", view.getModel().getEntryEntity("entryentity").get(1).getString("reviewobject.name"));
        EntryGrid grid = view.getControl("entryentity");
        // Row 0's operation-column items under "chagneop" are locked.
        List<OperationColItem> items = (List<OperationColItem>) grid.packageData().get(0).get("chagneop");
        assertTrue(items.get(0).isLocked());

        // Only Bob's row (index 1) receives new superiors, so the returned JSON maps Bob's id to
        // both persons and leaves Ann out.
        view.getModel().setValue("newsuperior", Arrays.asList(boss.getPkValue(), chief.getPkValue()), 1);
        view.invokeOperation(ReviewObjectChangeEvaluatorPopPlugin.DONOTHING_CHANGEEVAL);
        assertEquals("{\"" + bob.getPkValue() + "\":[" + boss.getPkValue() + "," + chief.getPkValue() + "]}", view.getReturnData());
        assertTrue(view.isClosed());
    }

    @Test
    public void bothPopupsNeedAChoiceAndStopOnRevokedRights() {
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann");
        FormView view = openPopup("oatr_changevaluators", false, ann.getPkValue());
        // Confirming without any new evaluator shows a tip and keeps the popup open.
        view.invokeOperation(ReviewObjectChangeEvaluatorPopPlugin.DONOTHING_CHANGEEVAL);
        assertTrue(view.getNotifications().contains("tip: 请至少选择一个评价人。"));
        assertFalse(view.isClosed());
        // The invite popup, confirmed with no grid row selected, likewise shows a tip and stays
        // open.
        FormView invite = openPopup("oatr_invitsuperiorpopup", false, ann.getPkValue());
        invite.invokeOperation(ReviewObjectInviteSuperiorFillEvalPopPlugin.DONOTHING_CHANGEEVAL);
        assertTrue(invite.getNotifications().contains("tip: 请选择要执行的数据。"));
        assertFalse(invite.isClosed());

        // With cancelDataRight set, confirm raises exactly one confirm dialog and no tip.
        FormView revoked = openPopup("oatr_changevaluators", true, ann.getPkValue());
        revoked.invokeOperation(ReviewObjectChangeEvaluatorPopPlugin.DONOTHING_CHANGEEVAL);
        assertEquals(1, revoked.getConfirms().size());
        assertTrue(revoked.getNotifications().isEmpty());
    }

    @Test
    public void inviteSuperiorsHidesPendingOnesAndReturnsTheSelectedPairs() {
        DynamicObject pending = save("hr_person", "name", "Pending");
        DynamicObject done = save("hr_person", "name", "Done");
        // Ann lists two superiors. Pending has only an "A" record; Done has an "A" and a "C"
        // record. Bob has none.
        DynamicObject ann = save("oatr_reviewobject", "name", "Ann", "supereval", Arrays.asList(pending.getPkValue(), done.getPkValue()));
        DynamicObject bob = save("oatr_reviewobject", "name", "Bob");
        save("oatr_superioreval", "reviewobject", ann.getPkValue(), "evaluator", pending.getPkValue(), "evalstatus", "A");
        save("oatr_superioreval", "reviewobject", ann.getPkValue(), "evaluator", done.getPkValue(), "evalstatus", "A");
        save("oatr_superioreval", "reviewobject", ann.getPkValue(), "evaluator", done.getPkValue(), "evalstatus", "C");
        FormView view = openPopup("oatr_invitsuperiorpopup", false,
                ann.getPkValue(), bob.getPkValue());

        // Pending is hidden. Done's row shows status "C", and Bob gets a single row with no person
        // and status "D".
        List<DynamicObject> rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals("Done", rows.get(0).getString("personfield.name"));
        assertEquals("C", rows.get(0).getString("superiorevalstatus"));
        assertEquals("Bob", rows.get(1).getString("reviewobject.name"));
        assertNull(rows.get(1).get("personfield"));
        assertEquals("D", rows.get(1).getString("superiorevalstatus"));

        EntryGrid grid = view.getControl("entryentity");
        // Selecting only row 0 returns Ann's id mapped to the set holding Done's id, after which
        // the popup closes.
        grid.selectRows(new int[] {0}, 0);
        view.invokeOperation(ReviewObjectInviteSuperiorFillEvalPopPlugin.DONOTHING_CHANGEEVAL);
        Map<Long, Set<Long>> returned = JsonUtils.toObject((String) view.getReturnData(),
                new TypeReference<Map<Long, Set<Long>>>() { });
        assertEquals(Collections.singletonMap(ann.getLong("id"), Collections.singleton(done.getLong("id"))), returned);
        assertTrue(view.isClosed());
    }
}
