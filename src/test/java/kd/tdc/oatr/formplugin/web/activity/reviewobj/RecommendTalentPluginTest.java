/*
 * Exercises the oatr_recommendtalent dialog, which holds one row per review object with a pool and
 * reason and returns them on confirm. openDialog seeds an org, two talent files, an activity with
 * one group, Ann (status B), Bob (status E) and a pool. It opens the activity's review object list
 * as parent with a chosen cancelRight. It then shows the dialog from that list with the org, the
 * object ids and the activity id. The cases drive row deletion, the add picker, duplicate pools,
 * confirm and the revoked-right path.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tdc.oatr.HostTestSupport;

public class RecommendTalentPluginTest extends HostTestSupport {
    /**
     * Filled by openDialog. first is the object every opening passes. pool is the one pool put on
     * rows, and second is Bob, who never appears in the dialog's rows.
     */
    private DynamicObject first;
    private DynamicObject second;
    private DynamicObject pool;

    /**
     * cancelRight goes on the parent list's show parameter, and the last case uses 1 to have add
     * refused. showForm registers the dialog with the parent list before FormView.open opens it.
     */
    private FormView openDialog(int cancelRight, int rows) {
        DynamicObject org = save("bos_org", "name", "HQ");
        DynamicObject file1 = save("tdcs_talentfile", "name", "file1");
        DynamicObject file2 = save("tdcs_talentfile", "name", "file2");
        DynamicObject activity = save("oatr_reviewactivity", "name", "2026");
        DynamicObject group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activity.getPkValue());
        first = save("oatr_reviewobject", "name", "Ann", "talentfile", file1.getPkValue(), "reviewstatus", "B",
                "reviewactivity", activity.getPkValue(), "reviewgroup", group.getPkValue());
        second = save("oatr_reviewobject", "name", "Bob", "talentfile", file2.getPkValue(), "reviewstatus", "E",
                "reviewactivity", activity.getPkValue(), "reviewgroup", group.getPkValue());
        pool = save("tdcs_talentpool", "name", "leaders");
        ListView parent = ReviewObjectDynamicColumnListTest.openObjectList(activity.getPkValue(), "alreadyjoin", "oatr_reviewobject");
        parent.getFormShowParameter().setCancelRight(cancelRight);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_recommendtalent");
        parameter.setCustomParam("createorg", String.valueOf(org.getPkValue()));
        // Arrays.toString of the repeated id builds the parameter text; with rows = 2 and an id of
        // 5 it is "[5, 5]".
        parameter.setCustomParam("reviewObjectIds", Arrays.toString(java.util.Collections.nCopies(rows, first.getPkValue()).toArray()));
        parameter.setCustomParam("activityId", activity.getPkValue());
        parent.showForm(parameter);
        return FormView.open(parameter);
    }

    /**
     * Review object names of the entry rows, in row order.
     */
    private static List<String> names(FormView view) {
        return view.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("reviewobjname"))
                .collect(Collectors.toList());
    }

    @Test
    public void openingFillsOrgAndOneRowPerObjectAndDeleteRemovesTheSelectedRows() {
        FormView view = openDialog(0, 2);
        assertEquals("HQ", ((DynamicObject) view.getModel().getValue("createorg")).getString("name"));
        DynamicObject row = view.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(first.getPkValue(), row.get("reviewobjectid"));
        assertEquals(first.getLong("talentfile.id"), row.getLong("talentfileid"));
        assertEquals(Arrays.asList("Ann", "Ann"), names(view));
        view.<EntryGrid>getControl("entryentity").selectRows(new int[] {0}, 0);
        view.invokeOperation("delete");
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    public void addOpensTheObjectPickerWithoutNotJoinedObjectsAndAddsThePicked() {
        FormView view = openDialog(0, 1);
        view.invokeOperation("add");
        ListShowParameter shown = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewobjectf7", shown.getBillFormId());
        ListView picker = pick(view, first.getPkValue());
        assertEquals(1, picker.getRows().size());
        assertEquals(Arrays.asList("Ann", "Ann"), names(view));
    }

    @Test
    public void theSamePoolTwiceForOneObjectIsRefused() {
        FormView view = openDialog(0, 1);
        view.invokeOperation("add");
        pick(view, first.getPkValue());
        view.getModel().setValue("talentpool", pool.getPkValue(), 0);
        EntryGrid grid = view.getControl("entryentity");
        grid.rowClick(1);
        view.getModel().setValue("talentpool", pool.getPkValue(), 1);
        assertTrue(view.getNotifications().contains("error: 当前列表中已存在重复数据，请勿重复维护。"));
        assertNull(view.getModel().getValue("talentpool", 1));
        assertEquals(pool.getPkValue(), ((DynamicObject) view.getModel().getValue("talentpool", 0)).getPkValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void confirmReturnsTheRowsAndCloses() {
        FormView view = openDialog(0, 1);
        view.getModel().setValue("talentpool", pool.getPkValue(), 0);
        view.getModel().setValue("reason", "ready", 0);
        view.invokeOperation("confirm");
        Map<String, Object> data = ((List<Map<String, Object>>) view.getReturnData()).get(0);
        assertEquals(first.getPkValue(), data.get("reviewObjectId"));
        assertEquals(first.getLong("talentfile.id"), data.get("talentFileId"));
        assertEquals("Ann", data.get("reviewObjName"));
        assertEquals(pool.getPkValue(), data.get("recommendPoolId"));
        assertEquals("leaders", data.get("recommendPoolName"));
        assertEquals("ready", data.get("recommendReason"));
        assertTrue(view.isClosed());
    }

    @Test
    public void confirmWithNoRowsTipsAndARevokedRightBlocksEveryOperation() {
        FormView view = openDialog(0, 1);
        view.getModel().deleteEntryData("entryentity");
        view.invokeOperation("confirm");
        assertTrue(view.getNotifications().contains("tip: 没有需要执行的数据。"));
        assertTrue(!view.isClosed());

        FormView revoked = openDialog(1, 1);
        revoked.invokeOperation("add");
        assertEquals(1, revoked.getConfirms().size());
        assertNull(revoked.getLastShownForm());
    }
}
