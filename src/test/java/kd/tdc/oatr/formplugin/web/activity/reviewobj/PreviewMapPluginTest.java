/*
 * Exercises the grid-map preview form oatr_previewmap and checks the map combo, the data pushed to
 * the custom control, and the notifications. Each case builds a review activity with two talent
 * maps that share one grid configuration. It then saves review objects with before and after grid
 * positions and opens the preview with their ids. openPreview must run before preview, because
 * preview reads the activity field that openPreview sets. The map ids and people it stores are
 * what the assertions compare against. Data rules and function rights set on user 1 drive the
 * permission paths.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tdc.oatr.HostTestSupport;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;

/** The grid-map preview oatr_previewmap. */
public class PreviewMapPluginTest extends HostTestSupport {
    /**
     * Set by openPreview, or directly in the last case, and read by preview for the activityId
     * parameter; the two map ids and three review objects are shared by the assertions.
     */
    private DynamicObject activity;
    private long defaultMap;
    private long otherMap;
    private DynamicObject ann;
    private DynamicObject bob;
    private DynamicObject cid;

    /**
     * Grid configuration put on every talent map: two blocks with customNumber 01 and 02. In the
     * assertions the part of a position value before the dash matches a block's customNumber, and
     * the block names feed card captions such as "Star (01)".
     */
    private static final String CONFIG = "{\"xAxisInfo\":{},\"yAxisInfo\":{},\"gridData\":{\"gridBlocks\":["
            + "{\"number\":\"1\",\"customNumber\":\"01\",\"name\":{\"text\":\"Star\"}},"
            + "{\"number\":\"2\",\"customNumber\":\"02\",\"name\":{\"text\":\"Core\"}}]}}";

    /**
     * Saves a person and a review object with org HQ, position Developer and one superior
     * evaluator, then records the before value keyed by the default map id. The after value is
     * written only when non-null, so Bob and Cid get no calibrated position. Reads defaultMap, so
     * it must run after the activity is saved.
     */
    private DynamicObject reviewObject(String name, String before, String after) {
        DynamicObject person = save("hr_person", "name", name, "number", name.toUpperCase());
        DynamicObject object = save("oatr_reviewobject", "name", name, "person", person.getPkValue(),
                "adminorg", save("bos_org", "name", "HQ").getPkValue(), "pospattern", "1",
                "position", save("hr_position", "name", "Developer").getPkValue(),
                "supereval", Collections.singletonList(save("hr_person", "name", "Boss").getPkValue()));
        object.getDynamicObjectCollection("entryentity_mapbefore").addNew().set("mapbeforekey", String.valueOf(defaultMap));
        // get(0) is the row just added, since the new object's entry held no rows before.
        object.getDynamicObjectCollection("entryentity_mapbefore").get(0).set("mapbeforevalue", before);
        if (after != null) {
            object.getDynamicObjectCollection("entryentity_map").addNew().set("mapkey", String.valueOf(defaultMap));
            object.getDynamicObjectCollection("entryentity_map").get(0).set("mapvalue", after);
        }
        // The entries are filled after the first save, so the object is stored again to keep them.
        DataStore.save(object);
        return object;
    }

    /**
     * Saves two dimensions and a 2026 activity with two maps on the same Performance/Potential
     * axes, only the first flagged default. It then creates Ann (01-1 before, 02-2 after), Bob
     * (01-1 before only) and Cid (empty before) and opens the preview for all three.
     */
    private FormView openPreview() {
        DynamicObject performance = save("oatr_reviewdimension", "name", "Performance");
        DynamicObject potential = save("oatr_reviewdimension", "name", "Potential");
        activity = save("oatr_reviewactivity", "name", "2026");
        DynamicObjectCollection maps = activity.getDynamicObjectCollection("talentmapentry");
        for (boolean isDefault : new boolean[] {true, false}) {
            DynamicObject map = maps.addNew();
            map.set("xaxisdim", performance.getPkValue());
            map.set("yaxisdim", potential.getPkValue());
            map.set("isdefaultmap", isDefault);
            map.set("talentmapconfig_tag", CONFIG);
        }
        DataStore.save(activity);
        // Read after the save so the ids are those of the stored map rows.
        defaultMap = maps.get(0).getLong("id");
        otherMap = maps.get(1).getLong("id");
        ann = reviewObject("Ann", "01-1", "02-2");
        bob = reviewObject("Bob", "01-1", null);
        cid = reviewObject("Cid", "", null);
        return preview(ann.getLong("id"), bob.getLong("id"), cid.getLong("id"));
    }

    /**
     * Opens oatr_previewmap with the current activity id and the selected ids wrapped in a mutable
     * ArrayList; activity must already be set.
     */
    private FormView preview(Long... selected) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("oatr_previewmap");
        parameter.setCustomParam("activityId", activity.getLong("id"));
        parameter.setCustomParam("selectReviewObjIds", new ArrayList<>(Arrays.asList(selected)));
        return FormView.open(parameter);
    }

    /**
     * Takes the payload last sent to customcontrolap, checks it is a loadData event and returns
     * its data, which may be null.
     */
    @SuppressWarnings("unchecked")
    private static TalentMapInfo shownMap(FormView view) {
        Map<String, Object> data = (Map<String, Object>) view.getControlData().get("customcontrolap");
        assertEquals("loadData", data.get("eventName"));
        return (TalentMapInfo) data.get("data");
    }

    private static List<String> names(GridPersonInfo grid) {
        return Arrays.stream(grid.getPersonInfo()).map(PersonInfo::getPersonName).collect(Collectors.toList());
    }

    /**
     * A second activity with its own map is saved first, to show the combo offers only this
     * activity's two maps. Captions join the x and y dimension names with "+", and the default map
     * is preselected. Bob, with only 01-1 before, sits in block 01. Ann sits in block 02 by her
     * after value 02-2, carrying department, job and a Star (01) to Core (02) path.
     */
    @Test
    public void openingOffersTheActivitysMapsAndPlacesThePeopleByTheirLatestPosition() {
        DynamicObject other = save("oatr_reviewactivity", "name", "2025");
        other.getDynamicObjectCollection("talentmapentry").addNew().set("talentmapconfig_tag", CONFIG.replace("Star", "Other"));
        DataStore.save(other);
        FormView view = openPreview();
        ComboEdit combo = view.getControl("talentmap");
        assertEquals(2, combo.getComboItems().size());
        assertEquals("Performance+Potential", combo.getComboItems().get(0).getCaption().getLocaleValue());
        assertEquals(String.valueOf(defaultMap), view.getModel().getValue("talentmap"));

        TalentMapInfo map = shownMap(view);
        assertEquals(Arrays.asList("01", "02"), Arrays.stream(map.getGridPersonInfo()).map(GridPersonInfo::getGridNumber).collect(Collectors.toList()));
        assertEquals(Collections.singletonList("Bob"), names(map.getGridPersonInfo()[0]));
        PersonInfo annInfo = map.getGridPersonInfo()[1].getPersonInfo()[0];
        assertEquals("Ann", annInfo.getPersonName());
        assertEquals("HQ", annInfo.getDepartment());
        assertEquals("Developer", annInfo.getJob());
        assertTrue(annInfo.isCalibrated());
        assertEquals("Star (01)", annInfo.getCalibratePath().getBeforeCard());
        assertEquals("Core (02)", annInfo.getCalibratePath().getAfterCard());
        assertTrue(view.getNotifications().isEmpty());
    }

    @Test
    public void peopleOutsideTheDataRuleAreNamedInATipAndSwitchingMapsKeepsToTheRuleAndTheRight() {
        PermissionServiceHelper.setDataRule(1L, "oatr_reviewobject", new QFilter("name", "in", Arrays.asList("Ann", "Bob")));
        FormView view = openPreview();
        assertEquals(Collections.singletonList("tip: Cid，共1人不能查看宫格分布。您没有【盘点对象】【查看宫格分布】的数据规则权限，请联系管理员。"),
                view.getNotifications());

        view.getModel().setValue("talentmap", String.valueOf(otherMap));
        assertEquals(Arrays.asList(ann.getLong("id"), bob.getLong("id")), view.getFormShowParameter().getCustomParam("successReviewObjIds"));
        TalentMapInfo map = shownMap(view);
        assertTrue(Arrays.stream(map.getGridPersonInfo()).allMatch(grid -> grid.getPersonInfo().length == 0));
        view.getModel().setValue("talentmap", String.valueOf(defaultMap));
        assertEquals(Collections.singletonList("Bob"), names(shownMap(view).getGridPersonInfo()[0]));

        // Revokes a function right of oatr_reviewobject for user 1 while the page stays open, so
        // the next switch meets a right that changed since opening.
        PermissionServiceHelper.setFunctionPermission(1L, "oatr_reviewobject", "3P+/T5BZ+DAZ", false);
        view.getModel().setValue("talentmap", String.valueOf(otherMap));
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", view.getConfirms().get(0).message);
        assertEquals(Collections.singletonList("Bob"), names(shownMap(view).getGridPersonInfo()[0]));
    }

    @Test
    public void whenNoSelectedPersonPassesTheDataRuleThePreviewOpensEmptyAndTheTipNamesThemAll() {
        PermissionServiceHelper.setDataRule(1L, "oatr_reviewobject", new QFilter("name", "=", "Dan"));
        FormView view = openPreview();
        assertEquals(Collections.singletonList("tip: Ann、Bob、Cid，共3人不能查看宫格分布。您没有【盘点对象】【查看宫格分布】的数据规则权限，请联系管理员。"),
                view.getNotifications());
        assertNull(shownMap(view).getGridPersonInfo());
    }

    @Test
    public void aMapDeletedMeanwhileFallsBackToTheDefaultMap() {
        FormView view = openPreview();
        DynamicObject stored = DataStore.load("oatr_reviewactivity", activity.getPkValue());
        stored.getDynamicObjectCollection("talentmapentry").remove(1);
        DataStore.save(stored);
        view.getModel().setValue("talentmap", String.valueOf(otherMap));
        assertTrue(view.getNotifications().contains("error: 宫格地图已不存在，可能被其他人删除了，请重新选择数据。"));
        assertEquals(1, view.<ComboEdit>getControl("talentmap").getComboItems().size());
        assertEquals(Collections.singletonList("Bob"), names(shownMap(view).getGridPersonInfo()[0]));
    }

    @Test
    public void anActivityWithoutATalentMapOpensWithAnEmptyMapAndNoMapToChoose() {
        activity = save("oatr_reviewactivity", "name", "2026");
        FormView view = preview(save("oatr_reviewobject", "name", "Ann").getLong("id"));
        assertTrue(view.<ComboEdit>getControl("talentmap").getComboItems().isEmpty());
        assertEquals("error: 宫格地图已不存在，可能被其他人删除了，请重新选择数据。", view.getNotifications().get(0));
        assertNull(shownMap(view));
    }
}
