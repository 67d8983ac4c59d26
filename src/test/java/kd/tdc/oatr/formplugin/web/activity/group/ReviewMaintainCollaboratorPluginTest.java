/*
 * Exercises the collaborator maintenance dialog that btnmaintain opens on the group layout. data()
 * builds one activity with G1 (sortnum 9: Ann at 1, Bob at 0) and G2 (sortnum 10: Ann at 1), then
 * opens oatr_reviewgroup_layout directly with flag 0, without the host container. The tests select
 * both groups, edit the dialog's collaborator entry, and confirm with ok. They then check stored
 * colstatus rows, bos_datalock locks, messages, the operation log, and refusals.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewMaintainCollaboratorPluginTest extends HostTestSupport {
    private DynamicObject activity;
    private DynamicObject ann;
    private DynamicObject bob;
    private DynamicObject first;
    private DynamicObject second;
    private FormView layout;

    @Before
    public void data() {
        activity = save("oatr_reviewactivity", "name", "A1", "activitystatus", "B");
        ann = save("bos_user", "number", "u1", "name", "Ann");
        bob = save("bos_user", "number", "u2", "name", "Bob");
        first = ReviewGroupToolEditTest.group(activity, "G1", 9, ann, "1", bob, "0");
        // G2's higher sortnum makes it row 0 of the list, so the dialog lists G2 before G1.
        second = ReviewGroupToolEditTest.group(activity, "G2", 10, ann, "1");
        FormShowParameter host = new FormShowParameter();
        host.setFormId("oatr_reviewgroup_layout");
        host.setCustomParam("activityId", activity.getPkValue());
        host.setCustomParam("collaboration_flag", "0");
        layout = FormView.open(host);
    }

    /** The user selects both groups (rows G2/Ann and G1/Ann) and maintains their collaborators. */
    private FormView openDialog() {
        ((BillList) layout.getControl("reviewgroupbilllist")).selectRows(0, 1);
        ((Control) layout.getControl("btnmaintain")).click();
        return FormView.open(layout.getLastShownForm());
    }

    /**
     * Returns the stored colstatus of every row for user in group. An empty array means the user
     * is no longer in the group.
     */
    private Object[] row(DynamicObject group, DynamicObject user) {
        return DataStore.load("oatr_reviewgroup", group.getPkValue()).getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("collaborator.id") == user.getLong("id"))
                .map(r -> r.getString("colstatus")).toArray();
    }

    @Test
    public void dialogShowsTheGroupsAndTheirCommonCollaboratorsAndItsChangesAreSaved() {
        FormView dialog = openDialog();
        // Opening the dialog takes one lock per selected group, and confirming releases both.
        assertEquals(2, DataStore.loadAll("bos_datalock").size());
        assertEquals(Arrays.asList("G2", "G1"), dialog.getModel().getEntryEntity("entryentity_group").stream()
                .map(r -> r.getString("group.number")).collect(Collectors.toList()));
        // Only Ann is in both groups, so she alone appears; Bob, who is only in G1, is left out.
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity_collaborator"));
        assertEquals(ann.getPkValue(), dialog.getModel().getEntryEntity("entryentity_collaborator").get(0).getLong("user.id"));
        assertTrue((Boolean) dialog.getModel().getValue("colstatus", 0));

        dialog.invokeOperation("newcollaborator");
        // Picking Ann again adds no row, so only Bob is added, and his new row starts unchecked.
        pick(dialog, ann.getPkValue(), bob.getPkValue());
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity_collaborator"));
        assertFalse((Boolean) dialog.getModel().getValue("colstatus", 1));
        dialog.getModel().setValue("colstatus", false, 0);
        dialog.getModel().setValue("colstatus", true, 1);
        dialog.invokeOperation("ok");

        assertTrue(dialog.isClosed());
        // Ann drops to 0 in G1, and Bob rises to 1 in G1 and is added to G2 with 1.
        assertEquals(Arrays.asList("0"), Arrays.asList(row(first, ann)));
        assertEquals(Arrays.asList("1"), Arrays.asList(row(first, bob)));
        assertEquals(Arrays.asList("1"), Arrays.asList(row(second, bob)));
        // The activity now records two collaborators, Ann and Bob.
        assertEquals(2, DataStore.load("oatr_reviewactivity", activity.getPkValue()).getInt("collaboratornum"));
        assertEquals("maintainCollaborator", DataStore.loadAll("bos_operatelog").get(0).getString("opkey"));
        assertTrue(DataStore.loadAll("bos_datalock").isEmpty());
        assertEquals(4, DataStore.loadAll("bos_message").size());
        assertEquals("success: 操作成功。", layout.getNotifications().get(0));
    }

    @Test
    public void aGroupAnotherUserEditsIsNotOpenedAndKeepsThatUsersLock() {
        RequestContext.get().setCurrUserId(bob.getLong("id"));
        // Bob holds the modify lock on G1 before user 1 tries to maintain both groups.
        MutexHelper.require("oatr_reviewgroup", first.getPkValue(), "modify", new StringBuilder());
        RequestContext.get().setCurrUserId(1L);

        ((BillList) layout.getControl("reviewgroupbilllist")).selectRows(0, 1);
        ((Control) layout.getControl("btnmaintain")).click();

        // No dialog opens, and user 1 keeps no lock on G2: only Bob's lock on G1 remains.
        assertTrue(layout.getShownForms().isEmpty());
        assertEquals("tip: Bob 正在编辑该数据，请稍后再试。", layout.getNotifications().get(0));
        assertEquals(1, DataStore.loadAll("bos_datalock").size());
        assertEquals(bob.getPkValue(), DataStore.loadAll("bos_datalock").get(0).getLong("user.id"));
    }

    @Test
    public void movedOutCollaboratorsAreRemovedFromTheGroupsUnlessTheyHaveBusinessData() {
        FormView dialog = openDialog();
        // An object of the activity with Ann as its modifier counts as her business data, which
        // blocks her removal.
        save("oatr_reviewobject", "number", "O1", "reviewactivity", activity, "modifier", ann);
        ((EntryGrid) dialog.getControl("entryentity_collaborator")).selectRows(0);
        dialog.invokeOperation("moveoutcollaborator");
        assertEquals("error: 无法删除，协作人已产生业务数据。", dialog.getNotifications().get(0));

        // With every object deleted, the move-out goes ahead once its confirm is answered Yes.
        DataStore.loadAll("oatr_reviewobject").forEach(obj -> DataStore.delete("oatr_reviewobject", obj.getPkValue()));
        dialog.invokeOperation("moveoutcollaborator");
        dialog.answerConfirm(MessageBoxResult.Yes);
        assertEquals(0, dialog.getModel().getEntryRowCount("entryentity_collaborator"));
        dialog.invokeOperation("ok");

        // Moving Ann out of the common list deletes her rows from both groups, while Bob's G1 row
        // stays at 0.
        assertEquals(0, row(first, ann).length);
        assertEquals(0, row(second, ann).length);
        assertEquals(Arrays.asList("0"), Arrays.asList(row(first, bob)));
    }

    @Test
    public void collaboratorMovedOutAndAddedBackStays() {
        FormView dialog = openDialog();
        ((EntryGrid) dialog.getControl("entryentity_collaborator")).selectRows(0);
        dialog.invokeOperation("moveoutcollaborator");
        dialog.answerConfirm(MessageBoxResult.Yes);
        dialog.invokeOperation("newcollaborator");
        pick(dialog, ann.getPkValue());
        dialog.invokeOperation("ok");

        // Ann stays in G2, but with the 0 of a newly picked row rather than her earlier 1.
        assertEquals(Arrays.asList("0"), Arrays.asList(row(second, ann)));
    }

    @Test
    public void replacedCollaboratorIsRemoved() {
        FormView dialog = openDialog();
        // Changing row 0's user from Ann to Bob replaces her, so G2 ends up holding only Bob.
        dialog.getModel().setValue("user", bob.getPkValue(), 0);
        dialog.invokeOperation("ok");

        List<Object> secondUsers = DataStore.load("oatr_reviewgroup", second.getPkValue()).getDynamicObjectCollection("entryentity")
                .stream().map(r -> r.getLong("collaborator.id")).collect(Collectors.toList());
        assertEquals(Arrays.asList(bob.getPkValue()), secondUsers);
    }

    @Test
    public void confirmingIsRefusedWhenTheActivityEndedWithoutModifyPermissionOrDataRights() {
        FormView dialog = openDialog();
        // With this function permission revoked for user 1, ok is refused with a modify-permission
        // error.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewgroup", "4715a0df000000ac", false);
        dialog.invokeOperation("ok");
        assertEquals("error: 无“盘点组及协作人员”的“修改”权限，请联系管理员。", dialog.getNotifications().get(0));

        // Status C then refuses ok with the activity-status error, and the dialog stays open
        // without return data.
        activity.set("activitystatus", "C");
        DataStore.save(activity);
        dialog.invokeOperation("ok");
        assertEquals("error: 盘点活动状态为“进行中”、“待启动”，才能确定。", dialog.getNotifications().get(1));
        assertFalse(dialog.isClosed());
        assertNull(dialog.getReturnData());

        // Cancelling data rights on the layout's show parameter makes the dialog's next action
        // raise the data-permission-changed confirm.
        layout.getFormShowParameter().setCancelDataRight(true);
        dialog.invokeOperation("newcollaborator");
        assertEquals("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", dialog.getConfirms().get(0).message);
    }
}
