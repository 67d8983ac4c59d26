/*
 * Drives the group layout that the activity page embeds, opened through the
 * oatr_collaborationandtool host with an activity id and a collaboration flag; flag 1 yields the
 * oatr_colrevgroup_layout form. data() gives every test one activity under an org and two users,
 * and the static group() and object() helpers add groups with collaborator rows and objects on
 * top. Each test then opens the layout, works its bill list, buttons and hyperlinks, and asserts
 * on list rows, notifications, confirms, shown forms and stored records.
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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;

public class ReviewGroupToolEditTest extends HostTestSupport {
    private DynamicObject org;
    private DynamicObject activity;
    private DynamicObject ann;
    private DynamicObject bob;

    @Before
    public void data() {
        // The activity belongs to this org; objects later filed under a second org let the count
        // tests tell group-wide counts from per-collaborator ones.
        org = save("bos_org", "name", "BU");
        activity = save("oatr_reviewactivity", "name", "A1", "activitystatus", "B", "createorg", org);
        ann = save("bos_user", "number", "u1", "name", "Ann");
        bob = save("bos_user", "number", "u2", "name", "Bob");
    }

    /**
     * Takes userStatus as user and colstatus pairs, one collaborator row per pair. It is static so
     * ReviewMaintainCollaboratorPluginTest can build its groups the same way.
     */
    static DynamicObject group(DynamicObject activity, String number, int sortnum, Object... userStatus) {
        DynamicObject group = save("oatr_reviewgroup", "number", number, "name", number, "sortnum", sortnum,
                "reviewactivity", activity);
        for (int i = 0; i < userStatus.length; i += 2) {
            DynamicObject row = group.getDynamicObjectCollection("entryentity").addNew();
            row.set("collaborator", userStatus[i]);
            row.set("colstatus", userStatus[i + 1]);
        }
        // The entry rows are added to an already saved group, so this second save is what stores
        // them.
        DataStore.save(group);
        return group;
    }

    /**
     * Each object gets its own talent file under fileOrg, so a test can put an object of the same
     * group under a different org.
     */
    private DynamicObject object(String number, DynamicObject group, DynamicObject fileOrg) {
        DynamicObject file = save("tdcs_talentfile", "number", number, "org", fileOrg);
        return save("oatr_reviewobject", "number", number, "reviewactivity", activity, "reviewgroup", group, "talentfile", file);
    }

    /** The activity page's container embeds the layout. */
    private FormView openLayout(String flag) {
        FormShowParameter host = new FormShowParameter();
        host.setFormId("oatr_collaborationandtool");
        host.setCustomParam("activityId", activity.getPkValue());
        host.setCustomParam("collaboration_flag", flag);
        // Opening the host runs its plugin, which shows the layout into its container; the outer
        // open turns that last shown parameter into the layout view the tests drive.
        return FormView.open(FormView.open(host).getLastShownForm());
    }

    private static BillList list(FormView layout) {
        return layout.getControl("reviewgroupbilllist");
    }

    private static List<String> numbers(BillList list) {
        return list.getRows().stream().map(row -> row.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void containerEmbedsTheLayoutOfThePage() {
        FormView layout = openLayout("0");
        FormShowParameter shown = layout.getFormShowParameter();
        // The layout is shown inside the host's flex_reviewgroup container, in EDIT status.
        assertEquals("oatr_reviewgroup_layout", shown.getFormId());
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        assertEquals("flex_reviewgroup", shown.getOpenStyle().getTargetKey());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
    }

    @Test
    public void layoutListsTheActivityGroupsWithTheirCounts() {
        // G1 has sortnum 1 and two collaborator rows, G2 has sortnum 5 and none, and G3 belongs to
        // a second activity, so it must not be listed.
        DynamicObject first = group(activity, "G1", 1, ann, "1", bob, "0");
        group(activity, "G2", 5);
        DynamicObject other = save("oatr_reviewactivity", "name", "A2", "activitystatus", "B");
        group(other, "G3", 9, ann, "1");
        object("O1", first, org);
        object("O2", first, org);
        // O3 sits in G1 but under another org.
        object("O3", first, save("bos_org", "name", "other BU"));
        // One inner-tool row marked in use on G1 is what the tool count of 1 below stems from.
        DynamicObject inner = save("oatr_reviewinnertool");
        DynamicObject used = first.getDynamicObjectCollection("entryentity_inner").addNew();
        used.set("innertoolentity", inner);
        used.set("innertooluse", true);
        DataStore.save(first);

        FormView layout = openLayout("0");

        BillList list = list(layout);
        // G2 leads by its higher sortnum. G1 appears twice, once per collaborator row, and G3 of
        // the other activity is absent.
        assertEquals(Arrays.asList("G2", "G1", "G1"), numbers(list));
        // G2 has no collaborator, so its per-collaborator object count is blank while both other
        // counts are 0.
        assertEquals(Arrays.asList("0", "", "0"), Arrays.asList(list.getFormattedRow(0).get("groupreviewobjnum"),
                list.getFormattedRow(0).get("reviewobjnum"), list.getFormattedRow(0).get("reviewtoolnum")));
        // Row 1 is G1 with Ann. The group count of 3 takes in O3 from the other org, while Ann's
        // count of 2 leaves it out.
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(list.getFormattedRow(1).get("groupreviewobjnum"),
                list.getFormattedRow(1).get("reviewobjnum"), list.getFormattedRow(1).get("reviewtoolnum")));
        // Null, not false: nothing touches the button here, unlike the ended-activity case, which
        // hides it explicitly.
        assertNull(layout.getVisible("btnmaintain"));
    }

    @Test
    public void collaboratorPageShowsOnlyTheUsersActiveGroups() {
        // Ann's colstatus is 1 in G1 and 0 in G2, and the collaborator page (flag 1) lists only G1
        // for her.
        group(activity, "G1", 1, ann, "1");
        group(activity, "G2", 2, ann, "0");
        RequestContext.get().setCurrUserId(ann.getLong("id"));

        FormView layout = openLayout("1");

        assertEquals(Arrays.asList("G1"), numbers(list(layout)));
        assertNull(layout.getVisible("btnmaintain"));
    }

    @Test
    public void collaboratorWhoLostTheGroupIsStoppedOnTheCollaboratorPage() {
        group(activity, "G1", 1, ann, "1");
        RequestContext.get().setCurrUserId(ann.getLong("id"));
        // Unlike openLayout, this opens the activity page first and shows the host from it,
        // building the chain the collaborator page uses.
        BillShowParameter page = new BillShowParameter();
        page.setFormId("oatr_colreviewactivity");
        page.setPkId(activity.getPkValue());
        page.setStatus(OperationStatus.VIEW);
        page.setCustomParam("activityId", activity.getPkValue());
        page.setCustomParam("collaboration_flag", "1");
        FormView activityPage = FormView.open(page);
        FormShowParameter host = new FormShowParameter();
        host.setFormId("oatr_collaborationandtool");
        host.setCustomParam("activityId", activity.getPkValue());
        host.setCustomParam("collaboration_flag", "1");
        activityPage.showForm(host);
        FormView layout = FormView.open(FormView.open(host).getLastShownForm());
        assertEquals("oatr_colrevgroup_layout", layout.getFormId());

        // Bob has no collaborator row in G1. His next action must therefore end in the
        // permission-changed confirm, with no form shown.
        RequestContext.get().setCurrUserId(bob.getLong("id"));
        layout.invokeOperation("donothing_new");

        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", layout.getConfirms().get(0).message);
        assertNull(layout.getLastShownForm());
    }

    @Test
    public void endedActivityHidesTheCollaboratorButtonsAndRefusesChanges() {
        // Ann starts at 0, so an accepted enable would show up as 1 in storage.
        DynamicObject first = group(activity, "G1", 1, ann, "0");
        // Status C is what the status errors below refuse; the activity was created with status B.
        activity.set("activitystatus", "C");
        DataStore.save(activity);

        FormView layout = openLayout("0");
        assertFalse(layout.getVisible("btnmaintain"));
        assertFalse(layout.getVisible("btnstopcolla"));
        // Both new and enable are attempted while the activity is ended. Each posts its own status
        // error, and the stored row proves enable changed nothing.
        layout.invokeOperation("donothing_new");
        list(layout).selectRows(0);
        layout.invokeOperation("enablecolla");

        assertEquals(Arrays.asList("error: 盘点活动状态为“进行中”、“待启动”，才能新建。",
                "error: 盘点活动状态为“进行中”、“待启动”，才能启用协作。"), layout.getNotifications());
        assertNull(layout.getLastShownForm());
        assertEquals("0", DataStore.load("oatr_reviewgroup", first.getPkValue())
                .getDynamicObjectCollection("entryentity").get(0).getString("colstatus"));
    }

    @Test
    public void newGroupOpensTheGroupFormAndItsSaveRefreshesListAndParent() {
        FormView layout = openLayout("0");
        ((Control) layout.getControl("reviewgroupnew")).click();

        // The new button shows the group form modally and passes the activity id to it.
        FormShowParameter shown = layout.getLastShownForm();
        assertEquals("oatr_reviewgroup", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(activity.getPkValue(), shown.getCustomParam("activityId"));
        FormView groupForm = FormView.open(shown);
        groupForm.getModel().setValue("number", "G9");
        groupForm.getModel().setValue("reviewactivity", activity.getPkValue());
        groupForm.invokeOperation("save");
        // The assertions below expect the layout, on receiving this return data at close, to
        // reload its list and invoke refresh on its parent view.
        groupForm.returnDataToParent(groupForm.getModel().getDataEntity().getPkValue());
        groupForm.close();

        assertEquals(Arrays.asList("G9"), numbers(list(layout)));
        assertTrue(((FormView) layout.getParentView()).getInvokedOperations().contains("refresh"));
    }

    @Test
    public void deleteRemovesTheSelectedGroupUnlessAnotherUserEditsIt() {
        // G1 (sortnum 2) lists above G2 (sortnum 1), so the row 0 deleted here is G1.
        group(activity, "G1", 2);
        DynamicObject second = group(activity, "G2", 1);
        FormView layout = openLayout("0");
        list(layout).selectRows(0);
        ((Control) layout.getControl("reviewgroupdelete")).click();
        assertEquals(Arrays.asList("G2"), numbers(list(layout)));
        assertEquals("success: 删除成功。", layout.getNotifications().get(0));

        // Bob takes the modify lock on G2, then the current user returns to 1, so the next delete
        // finds G2 held by another user.
        RequestContext.get().setCurrUserId(bob.getLong("id"));
        MutexHelper.require("oatr_reviewgroup", second.getPkValue(), "modify", new StringBuilder());
        RequestContext.get().setCurrUserId(1L);
        // G0 (sortnum 3) becomes row 0, so rows 0 and 1 select G0 and G2.
        group(activity, "G0", 3);
        list(layout).refresh();
        list(layout).selectRows(0, 1);
        layout.invokeOperation("donothing_delete");
        assertEquals("tip: Bob 正在PC端编辑该记录，请稍后再试或联系系统管理员", layout.getNotifications().get(1));
        // G2 survives the delete because of Bob's lock.
        assertTrue(DataStore.exists("oatr_reviewgroup", second.getPkValue()));
        list(layout).clearSelection();
        // With nothing selected, the delete answers with the select-data tip instead.
        layout.invokeOperation("donothing_delete");
        assertEquals("tip: 请选择要执行的数据。", layout.getNotifications().get(2));
    }

    @Test
    public void enableAndStopSetEveryCollaboratorOfTheSelectedGroupsAndNotifyThem() {
        // Both collaborators start at 0. Enabling sets every row of the selected group to 1 and
        // sends one bos_message per collaborator, two here.
        DynamicObject first = group(activity, "G1", 1, ann, "0", bob, "0");
        FormView layout = openLayout("0");
        list(layout).selectRows(0);
        ((Control) layout.getControl("btnenablecolla")).click();

        DynamicObject stored = DataStore.load("oatr_reviewgroup", first.getPkValue());
        assertEquals(Arrays.asList("1", "1"), stored.getDynamicObjectCollection("entryentity").stream()
                .map(row -> row.getString("colstatus")).collect(Collectors.toList()));
        assertEquals("success: 操作成功。", layout.getNotifications().get(0));
        List<DynamicObject> messages = DataStore.loadAll("bos_message");
        assertEquals(2, messages.size());
        assertEquals("你已成为盘点组“G1”的协作人员。", messages.get(0).getString("content"));

        // The group is selected again before stopping; the stop sets Bob's row, index 1, back to
        // 0.
        list(layout).selectRows(0);
        ((Control) layout.getControl("btnstopcolla")).click();
        assertEquals("0", DataStore.load("oatr_reviewgroup", first.getPkValue())
                .getDynamicObjectCollection("entryentity").get(1).getString("colstatus"));
        // The stop click left no selection, so this invocation only posts the select-data tip. It
        // is index 2 because it follows the enable and stop notifications.
        layout.invokeOperation("stopcolla");
        assertEquals("tip: 请选择要执行的数据。", layout.getNotifications().get(2));
    }

    @Test
    public void collaborationListPutsObjectsWithoutCollaboratorFirst() {
        DynamicObject first = group(activity, "G1", 1, ann, "1");
        // G2 has no collaborator, so its objects carry collId 0.
        DynamicObject second = group(activity, "G2", 2);
        object("O2", first, org);
        object("O3", second, org);
        object("O1", second, org);
        FormView layout = openLayout("0");
        layout.invokeOperation("view_collaboratelist");

        FormShowParameter shown = layout.getLastShownForm();
        assertEquals("oatr_reviewobjcollistpop", shown.getFormId());
        List<JSONObject> rows = JSON.parseArray(shown.getCustomParam("list_select_review_objs"), JSONObject.class);
        // The objects of G2 come first in number order, O1 before O3 although O3 was saved first.
        // O2 of G1 follows with Ann's id.
        assertEquals(Arrays.asList("O1", "O3", "O2"), rows.stream().map(row -> row.getString("objNumber")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(0L, 0L, ann.getLong("id")), rows.stream().map(row -> row.getLong("collId")).collect(Collectors.toList()));
        FormView pop = FormView.open(shown);
        // The pop-up turns the third row's collId into Ann's user record.
        assertEquals("Ann", pop.getModel().getEntryEntity("entryentity").get(2).getString("user.name"));
    }

    @Test
    public void numberLinkOpensTheGroupEditableOnlyWithModifyPermission() {
        DynamicObject first = group(activity, "G1", 1);
        FormView layout = openLayout("0");
        // With full permissions, the number link opens the clicked group in EDIT.
        list(layout).clickHyperLink(0, "number");
        BillShowParameter shown = (BillShowParameter) layout.getLastShownForm();
        assertEquals("oatr_reviewgroup", shown.getFormId());
        assertEquals(first.getPkValue(), shown.getPkId());
        assertEquals(OperationStatus.EDIT, shown.getStatus());

        // Revoking these two function permissions for user 1 makes the number link open in VIEW
        // without a notification, while the count link is refused with a permission error.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewgroup", "4715a0df000000ac", false);
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewgroup", "47150e89000000ac", false);
        list(layout).clickHyperLink(0, "number");
        assertEquals(OperationStatus.VIEW, layout.getLastShownForm().getStatus());
        assertTrue(layout.getNotifications().isEmpty());
        list(layout).clickHyperLink(0, "groupreviewobjnum");
        assertEquals("error: 无“盘点组及协作人员”的“查询”权限，请联系管理员。", layout.getNotifications().get(0));

        // Deleting the group behind the list leaves a stale row, whose link then reports that the
        // data no longer exists.
        DataStore.delete("oatr_reviewgroup", first.getPkValue());
        list(layout).clickHyperLink(0, "number");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", layout.getNotifications().get(1));
    }

    @Test
    public void countLinksListTheGroupsAndTheCollaboratorsObjectsByNumber() {
        DynamicObject first = group(activity, "G1", 1, ann, "1");
        object("O2", first, org);
        object("O1", first, org);
        // O3 is filed under a second org, yet it belongs to G1.
        DynamicObject outside = object("O3", first, save("bos_org", "name", "other BU"));
        FormView layout = openLayout("0");

        list(layout).clickHyperLink(0, "groupreviewobjnum");
        FormShowParameter shown = layout.getLastShownForm();
        assertEquals("oatr_reviewobjlistpop", shown.getFormId());
        // The caption is the group number followed by a fixed suffix.
        assertEquals("G1盘点对象清单", shown.getCaption());
        List<Object> all = shown.getCustomParam("list_select_review_objs");
        assertEquals(3, all.size());
        // The group-wide list passes object pks in save order and includes O3, so O3 comes last.
        assertEquals(outside.getPkValue(), all.get(2));

        list(layout).clickHyperLink(0, "reviewobjnum");
        shown = layout.getLastShownForm();
        // The per-collaborator link captions with Ann's name. Its pop-up leaves out O3 and lists
        // O1 and O2 by number.
        assertEquals("Ann盘点对象清单", shown.getCaption());
        FormView pop = FormView.open(shown);
        assertEquals(Arrays.asList("O1", "O2"), pop.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("reviewobject.number")).collect(Collectors.toList()));
    }
}
