/*
 * Exercises how a review activity form takes over an activity template when it is picked,
 * switched, cleared or refreshed. Each change asks a confirm, and only Yes copies the template's
 * review type, dimensions, person scope and maps into the activity. Fields that the template fixes
 * are then locked. The template helper stores two dimensions as B then A, one default map on A and
 * B, a person scope filter, and strategy values of 1.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.formplugin.web.activity.template.TalentMapTestSupport;

public class ReviewActTplChangeEditTest extends TalentMapTestSupport {

    /** A template with two dimensions (B before A), one map on them, a locked person scope. */
    private static DynamicObject template(String reviewType) {
        DynamicObject a = save("oatr_reviewdimension", "number", "01", "name", "A");
        DynamicObject b = save("oatr_reviewdimension", "number", "02", "name", "B");
        FilterCondition scope = new FilterCondition();
        scope.setFilterRow(Collections.singletonList(new SimpleFilterRow("number", "67", "x")));
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl", "reviewtype", reviewType, "dimensionctlstg", "1",
                "applyhierarchy", new Object[] {save("oatr_applyhierarchy", "name", "h1").getPkValue()},
                "personscopectlstg", "1", "contentchangetime", new Date(5000L),
                "perscopefilter_tag", SerializationUtils.toJsonString(scope));
        // Dimensions are added B first, so the A, B order seen on the activity shows that the copy
        // sorts them by number, 01 before 02.
        for (DynamicObject dim : new DynamicObject[] {b, a}) {
            tpl.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", dim);
        }
        DynamicObject map = tpl.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("isdefaultmap", true);
        map.set("xaxisdim", a);
        map.set("yaxisdim", b);
        DataStore.save(tpl);
        return tpl;
    }

    /**
     * Every activity form is opened and then given its map page, because several assertions read
     * the map rows.
     */
    private static FormView activity(Object pk, OperationStatus status) {
        FormView view = open("oatr_reviewactivity", pk, status);
        openMapPage(view);
        return view;
    }

    /**
     * Reads one field from every row of an entry in row order; a path such as reviewdimension.name
     * follows the reference.
     */
    private static List<String> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * Returns the message of the newest confirm; an empty confirm list makes get(-1) throw.
     */
    private static String lastConfirm(FormView view) {
        return view.getConfirms().get(view.getConfirms().size() - 1).message;
    }

    /**
     * Builds a new activity with the template picked and its overwrite confirm accepted, the
     * starting point for the switch and clear tests.
     */
    private static FormView activityOnTemplate(DynamicObject tpl) {
        FormView view = activity(null, OperationStatus.ADDNEW);
        view.getModel().setValue("activitytemplate", tpl.getPkValue());
        view.answerConfirm(MessageBoxResult.Yes);
        return view;
    }

    /**
     * Picking from blank asks the first-pick confirm. After Yes the type is copied and locked, and
     * the dimensions arrive as A, B with selectstatus 0. The scope filter is copied and disabled
     * with its strategy label, and the single map is titled A+B from its axes and keeps the
     * template row id in entrysourceid. The review tool form is also shown.
     */
    @Test
    public void pickingATemplateCopiesItsSettingsDimensionsPersonScopeAndMaps() {
        DynamicObject tpl = template("2");
        FormView view = activity(null, OperationStatus.ADDNEW);

        view.getModel().setValue("activitytemplate", tpl.getPkValue());
        assertEquals("选择活动模板后，将覆盖当前配置信息，确定要继续吗？", lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("2", view.getModel().getValue("reviewtype"));
        assertFalse(view.getEnable("reviewtype"));
        assertEquals(Arrays.asList("A", "B"), column(view, "dimesionentry", "reviewdimension.name"));
        assertEquals(Arrays.asList("0", "0"), column(view, "dimesionentry", "selectstatus"));
        assertFalse(view.getEnable("reviewperscopefilter"));
        assertEquals("不允许调整", view.getTexts().get("personscopectlstg_label"));
        FilterGrid grid = view.getControl("reviewperscopefilter");
        assertEquals("number", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());
        assertEquals(Arrays.asList("A+B"), column(view, "talentmapentry", "maptitle"));
        assertEquals(tpl.getDynamicObjectCollection("talentmapentry").get(0).getLong("id"),
                view.getModel().getEntryEntity("talentmapentry").get(0).getLong("entrysourceid"));
        FormShowParameter tool = shown(view, "oatr_reviewtool");
        assertEquals("oatr_reviewtool", tool.getFormId());
    }

    /**
     * Switching shows a different confirm text. Cancel restores the first template in the field
     * and keeps everything it copied, and a confirm count of 2 shows that no further prompt was
     * raised.
     */
    @Test
    public void switchingAnsweredNoLeavesTheActivityUnchanged() {
        DynamicObject first = template("2");
        DynamicObject second = template("1");
        FormView view = activityOnTemplate(first);

        view.getModel().setValue("activitytemplate", second.getPkValue());
        assertEquals("切换活动模板后，将覆盖配置信息，确定要继续吗？", lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Cancel);

        assertEquals(first.getPkValue(), view.getModel().getDataEntity().getDynamicObject("activitytemplate").getPkValue());
        assertEquals(2, view.getConfirms().size());
        assertEquals("2", view.getModel().getValue("reviewtype"));
        assertEquals(first.getDynamicObjectCollection("talentmapentry").get(0).getLong("id"),
                view.getModel().getEntryEntity("talentmapentry").get(0).getLong("entrysourceid"));
    }

    /**
     * Clearing asks its own confirm, and Yes empties the type, the dimensions and the scope label.
     * It leaves one fresh map named 宫格地图1 whose entrysourceid of 0 ties it to no template row.
     */
    @Test
    public void clearingTheTemplateClearsItsSettingsAndLeavesAFreshDefaultMap() {
        FormView view = activityOnTemplate(template("2"));

        view.getModel().setValue("activitytemplate", null);
        assertEquals("清空活动模板后，将清空当前配置信息，确定要继续吗？", lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("", view.getModel().getValue("reviewtype"));
        assertTrue(view.getModel().getEntryEntity("dimesionentry").isEmpty());
        assertEquals(Arrays.asList("宫格地图1"), column(view, "talentmapentry", "maptitle"));
        assertEquals(0L, view.getModel().getEntryEntity("talentmapentry").get(0).getLong("entrysourceid"));
        assertEquals("", view.getTexts().get("personscopectlstg_label"));
    }

    /**
     * The template's type is changed to 1 after the activity is saved from it. In view mode the
     * refresh icon raises no confirm. In edit mode it asks, then on Yes copies type 1, hides
     * itself and rebuilds the A+B map.
     */
    @Test
    public void getLatestTemplateCopiesItAgainExceptWhenViewing() {
        DynamicObject tpl = template("2");
        FormView creating = activityOnTemplate(tpl);
        creating.getModel().setValue("name", "act");
        creating.getModel().setValue("adminorgvid", save("bos_org", "name", "o"), creating.getModel().createNewEntryRow("adminorgentry"));
        assertTrue(creating.invokeOperation("save").isSuccess());
        Object activityId = creating.getModel().getDataEntity().getPkValue();
        tpl.set("reviewtype", "1");
        DataStore.save(tpl);

        FormView viewing = activity(activityId, OperationStatus.VIEW);
        assertFalse(viewing.getEnable("reviewtype"));
        ((Control) viewing.getControl("refreshtmp_vectorap")).click();
        assertTrue(viewing.getConfirms().isEmpty());

        FormView editing = activity(activityId, OperationStatus.EDIT);
        ((Control) editing.getControl("refreshtmp_vectorap")).click();
        editing.answerConfirm(MessageBoxResult.Yes);

        assertEquals("1", editing.getModel().getValue("reviewtype"));
        assertFalse(editing.getVisible("refreshtmp_vectorap"));
        assertEquals(Arrays.asList("A+B"), column(editing, "talentmapentry", "maptitle"));
    }
}
