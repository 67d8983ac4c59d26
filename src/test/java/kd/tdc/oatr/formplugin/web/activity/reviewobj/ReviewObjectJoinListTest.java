/*
 * Tests adding talent files to a review group, and moving not-joined review objects into a group,
 * from the review object tree list. In @Before each test builds one org, an activity whose org
 * entry holds that org, and one group of that activity. Each test then opens the group-page list
 * on a tree node through ReviewObjectListTest.clickNode and runs donothing_addreviewobj or
 * donothing_joinreviewobj. The test opens the picker that the operation shows as the last shown
 * form and reads which rows it offers. Refusals are checked through the last notification. One
 * test calls the split and generation services directly and checks the review objects and org tree
 * rows they store.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;

public class ReviewObjectJoinListTest extends HostTestSupport {
    private DynamicObject org;
    /**
     * Activity with status B whose admin org entry holds org; all review objects and groups here
     * belong to it.
     */
    private DynamicObject activity;
    /**
     * Group G1 of the activity; the add picker's choice is passed on as this group's id.
     */
    private DynamicObject group;

    @Before
    public void data() {
        org = save("bos_org", "name", "华南");
        activity = save("oatr_reviewactivity", "name", "2026盘点", "activitystatus", "B");
        // The org row is added after the first save, so the activity is saved again to store the
        // entry; the activity's org rows decide which talent files the add picker offers, as the
        // sub-org test shows.
        DynamicObject row = activity.getDynamicObjectCollection("adminorgentry").addNew();
        row.set("adminorgvid", org.getPkValue());
        DataStore.save(activity);
        group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activity.getPkValue());
    }

    /**
     * Saves a primary talent file in org for a new person; the number is T- plus the name, so a
     * scope filter can match files by number.
     */
    private DynamicObject talentFile(String name) {
        return save("tdcs_talentfile", "number", "T-" + name, "name", name, "affiliateadminorg", org.getPkValue(),
                "org", org.getPkValue(), "isprimary", true, "person", save("hr_person", "name", name).getPkValue());
    }

    /**
     * Review object of the activity for file: with no group it gets status E, which the not-joined
     * node lists; with a group it gets status B.
     */
    private DynamicObject object(DynamicObject file, DynamicObject inGroup) {
        return save("oatr_reviewobject", "name", file.getString("name"), "reviewactivity", activity.getPkValue(),
                "talentfile", file.getPkValue(), "reviewgroup", inGroup == null ? null : inGroup.getPkValue(),
                "reviewstatus", inGroup == null ? "E" : "B");
    }

    /**
     * Opens the group-tree list as a non-collaborator from the group page, then clicks nodeId,
     * which is either a group id or a fixed node such as alreadyjoin or notjoin.
     */
    private ListView open(String nodeId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("oatr_reviewobjecttreelist");
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activity.getPkValue());
        parameter.setCustomParam("collaboration_flag", "0");
        parameter.setCustomParam("openKey", "oatr_reviewgroup");
        return ReviewObjectListTest.clickNode(ListView.open(parameter), nodeId);
    }

    /**
     * The view must hold at least one notification, since on an empty list get(-1) throws.
     */
    private static String last(ListView view) {
        List<String> notes = view.getNotifications();
        return notes.get(notes.size() - 1);
    }

    @Test
    public void addOffersPrimaryTalentFilesNotYetInAGroupAndTheLicenceRefusalShows() {
        // Four files: free is primary and in no group; joined already has an object in the group;
        // secondary is saved as not primary; the fourth is left out of the scope filter below.
        DynamicObject free = talentFile("张三");
        DynamicObject joined = talentFile("李四");
        object(joined, group);
        DynamicObject secondary = talentFile("王五");
        secondary.set("isprimary", false);
        DataStore.save(secondary);
        talentFile("赵六");
        // The activity's scope filter limits candidates by number to the first three files; of
        // those, only free is primary and not yet in a group, so the picker must offer exactly one
        // row.
        activity.set("perscopefilter_tag", "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"in\","
                + "\"value\":[\"T-张三\",\"T-李四\",\"T-王五\"]}]}");
        DataStore.save(activity);
        ListView view = open(group.getPkValue().toString());
        view.invokeOperation("donothing_addreviewobj");

        // The add operation does not act at once; it shows a multi-select list of talent files.
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("tdcs_talentfile", picker.getBillFormId());
        assertTrue(picker.isMultiSelect());
        ListView shown = ListView.open(picker);
        assertEquals(Collections.singletonList(free.getPkValue()),
                shown.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        shown.close();

        // Picking free re-runs the add operation with the group id as the reviewgroup variable;
        // the licence check then refuses it, so no review object is stored for free.
        pick(view, free.getPkValue());
        assertEquals(group.getPkValue().toString(),
                view.getInvokedOption("donothing_addreviewobj").getVariableValue("reviewgroup", null));
        assertEquals("error: 许可校验不通过：未连接许可服务。", last(view));
        assertTrue(DataStore.query("oatr_reviewobject", Collections.singletonList(new QFilter("talentfile", "=",
                free.getPkValue())), null).isEmpty());
    }

    @Test
    public void addOffersTheSubOrgsOfAnActivityOrgMarkedIncludeSubOrgsOnly() {
        // Only hq's entry has includesub set. A file in 01!0101 counts under hq and is offered. A
        // file in 02!0201 is not offered, because org's row leaves includesub unset. A file
        // directly in org is offered.
        org.set("structlongnumber", "02");
        DataStore.save(org);
        DynamicObject hq = save("bos_org", "name", "总部", "structlongnumber", "01");
        DynamicObject row = activity.getDynamicObjectCollection("adminorgentry").addNew();
        row.set("adminorgvid", hq.getPkValue());
        row.set("includesub", true);
        DataStore.save(activity);
        DynamicObject inHqSub = talentFile("张三");
        inHqSub.set("affiliateadminorg", save("bos_org", "name", "总部研发", "structlongnumber", "01!0101").getPkValue());
        DataStore.save(inHqSub);
        DynamicObject inSouthSub = talentFile("李四");
        inSouthSub.set("affiliateadminorg", save("bos_org", "name", "华南研发", "structlongnumber", "02!0201").getPkValue());
        DataStore.save(inSouthSub);
        DynamicObject inSouth = talentFile("王五");

        ListView view = open(group.getPkValue().toString());
        view.invokeOperation("donothing_addreviewobj");
        // The expected order is the hq sub-org file, then the file directly in org.
        assertEquals(Arrays.asList(inHqSub.getPkValue(), inSouth.getPkValue()), ListView.open((ListShowParameter) view.getLastShownForm())
                .getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void addIsRefusedOnTheFixedNodesAndForADeletedGroup() {
        // alreadyjoin is a fixed node, not a group, so add has no target group and is refused.
        ListView view = open("alreadyjoin");
        view.invokeOperation("donothing_addreviewobj");
        assertEquals("error: 请在左侧导航选择需要加入的盘点组。", last(view));

        ListView groupView = open(group.getPkValue().toString());
        // The group is deleted after the view opened on it, so the refusal comes from a check made
        // at click time and no picker is shown.
        DataStore.delete("oatr_reviewgroup", group.getPkValue());
        groupView.invokeOperation("donothing_addreviewobj");
        assertEquals("error: 盘点组已不存在，无法继续操作，请刷新页面。", last(groupView));
        assertEquals(null, groupView.getLastShownForm());
    }

    @Test
    public void behindTheLicencePickedFilesBecomeObjectsOfTheGroupOrJoinIt() {
        // Bypasses the licence-refused operation by calling the services directly: fresh has no
        // object, waiting has an unjoined one, and refused is passed as excluded.
        DynamicObject fresh = talentFile("张三");
        DynamicObject waiting = talentFile("李四");
        DynamicObject waitingObject = object(waiting, null);
        DynamicObject refused = talentFile("王五");

        // Arguments are all picked ids, the ids that already have an object, and the ids to leave
        // out. The assertions below give the outcome: fresh gets a new object, waiting's existing
        // object moves into the group, and refused gets none.
        Pair<List<Long>, List<Long>> split = ReviewObjectJoinList.getDiffAndIntersection(
                Arrays.asList((Long) fresh.getPkValue(), (Long) waiting.getPkValue(), (Long) refused.getPkValue()),
                Collections.singletonList((Long) waiting.getPkValue()), Collections.singletonList((Long) refused.getPkValue()));
        ServiceFactory.getService(ReviewActivityApplicationService.class).generatorReviewObject(split,
                (Long) activity.getPkValue(), (Long) group.getPkValue());
        // Rebuilds the activity's admin-org tree, which afterwards holds one row for org, the
        // admin org of the new object.
        ServiceFactory.getService(ReviewActivityService.class).saveReviewObjAdminorgTree(
                Collections.singletonList((Long) activity.getPkValue()));

        List<DynamicObject> objects = DataStore.query("oatr_reviewobject", Collections.singletonList(
                new QFilter("reviewgroup", "=", group.getPkValue())), "name");
        // Rows come back sorted by name, so fresh is first and waiting second, and both carry
        // status B.
        assertEquals(Arrays.asList("张三", "李四"), objects.stream().map(o -> o.getString("name")).collect(Collectors.toList()));
        assertTrue(objects.stream().allMatch(o -> "B".equals(o.getString("reviewstatus"))));
        // Waiting keeps its own object id, so its existing object is updated and not duplicated.
        assertEquals(waitingObject.getPkValue(), objects.get(1).getPkValue());
        assertEquals(org.getPkValue(), objects.get(0).getLong("adminorg.id"));
        assertEquals(1, DataStore.query("oatr_reviewobjorgtree", Collections.singletonList(
                new QFilter("adminorg", "=", org.getPkValue())), null).size());
    }

    @Test
    public void joinMovesSelectedNotJoinedObjectsIntoThePickedGroup() {
        DynamicObject waiting = object(talentFile("李四"), null);
        // Group with no activity; the join picker must not offer it.
        DynamicObject other = save("oatr_reviewgroup", "name", "其他活动的组");
        ListView view = open("notjoin");
        view.setSelectedRows(waiting.getPkValue());
        view.invokeOperation("donothing_joinreviewobj");

        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewgroup", picker.getBillFormId());
        // The join picker is single-select, since each object joins exactly one group.
        assertFalse(picker.isMultiSelect());
        List<Object> offered = ListView.open(picker).getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(group.getPkValue()), offered);
        assertFalse(offered.contains(other.getPkValue()));

        pick(view, group.getPkValue());
        assertEquals(group.getPkValue().toString(),
                view.getInvokedOption("donothing_joinreviewobj").getVariableValue("reviewgroup", null));
        // After the join the list selection is cleared.
        assertTrue(view.getSelectedRows().isEmpty());

        // The object is deleted but selected again, so the next join finds it gone and is refused.
        DataStore.delete("oatr_reviewobject", waiting.getPkValue());
        view.setSelectedRows(waiting.getPkValue());
        view.invokeOperation("donothing_joinreviewobj");
        assertEquals("error: 数据已不存在，无法继续操作，请刷新页面。", last(view));
    }
}
