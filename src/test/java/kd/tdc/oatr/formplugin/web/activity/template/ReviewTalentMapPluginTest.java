/*
 * Tests the talent-map child page opened from a review activity template or from a review
 * activity. Edits come either through the customcontrolap control as propertyChange JSON or
 * through model fields. They are stored in a TalentMapConfigInfo serialized into the parent row's
 * talentmapconfig_tag, and the page pushes the current config back to the control. Choices for
 * axes and card dimensions are the parent's dimension entry minus those already in use. On an
 * activity, switching grid templates first asks for confirmation, and the default-map, strategy
 * and lock fields follow rules checked one per test.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.tdc.oatr.common.bo.talentmap.CommonComboInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

public class ReviewTalentMapPluginTest extends TalentMapTestSupport {

    /**
     * Always reads the first map row; tests that add rows read them by index instead.
     */
    private static DynamicObject parentRow(FormView parent) {
        return parent.getModel().getEntryEntity("talentmapentry").get(0);
    }

    /**
     * Returns the message of the most recent confirmation raised on the view.
     */
    private static String lastConfirm(FormView view) {
        return view.getConfirms().get(view.getConfirms().size() - 1).message;
    }

    /** An activity whose map is built on the given grid template through its map page. */
    private static FormView[] activityMapOn(DynamicObject grid) {
        // Returns the parent and the map page, in that order. The first grid template is set
        // without a confirmation, since later tests find exactly one confirm after their own
        // switch.
        DynamicObject activity = save("oatr_reviewactivity", "name", "act");
        activity.getDynamicObjectCollection("talentmapentry").addNew().set("isdefaultmap", true);
        DataStore.save(activity);
        FormView parent = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        FormView map = openMapPage(parent);
        map.getModel().setValue("gridtemplate", grid.getPkValue());
        return new FormView[] {parent, map};
    }

    @Test
    public void controlEditsAreStoredInTheConfigAndCopiedToTheParentMap() {
        DynamicObject x = dimension("业绩");
        DynamicObject grid = gridTemplate("3x3", 3, 3);
        FormView parent = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(parent);

        // The same gridTemplate event is sent before and after the xAxisInfo change, so the second
        // send must not wipe the divide scale set in between.
        String gridEvent = "{\"field\":\"gridTemplate\",\"data\":{\"id\":\"" + grid.getPkValue() + "\",\"name\":\"3x3\",\"lock\":true}}";
        map.customEvent("customcontrolap", "propertyChange", gridEvent);
        map.customEvent("customcontrolap", "propertyChange",
                "{\"field\":\"xAxisInfo\",\"data\":{\"id\":\"" + x.getPkValue() + "\",\"name\":\"业绩\",\"lock\":true,"
                        + "\"divideScale\":{\"values\":[\"60\",\"80\",\"100\"]}}}");
        map.customEvent("customcontrolap", "propertyChange", gridEvent);
        // Each part's lock lands in its own lock column on the parent row, such as isxaxisdimlock
        // and isdefaultmaplock, and also stays in the stored config.
        map.customEvent("customcontrolap", "propertyChange", "{\"field\":\"defaultMap\",\"data\":{\"value\":true,\"lock\":true}}");

        DynamicObject row = parentRow(parent);
        assertEquals(grid.getPkValue(), row.getDynamicObject("gridtemplate").getPkValue());
        assertEquals(x.getPkValue(), row.getDynamicObject("xaxisdim").getPkValue());
        assertTrue(row.getBoolean("isxaxisdimlock"));
        assertTrue(row.getBoolean("isdefaultmaplock"));
        TalentMapConfigInfo stored = config(row.getString("talentmapconfig_tag"));
        assertEquals(Arrays.asList("60", "80", "100"), Arrays.asList(stored.getxAxisInfo().getDivideScale().getValues()));
        assertTrue(stored.getDefaultMap().isLock());
    }

    @Test
    public void axisAndCardDimensionChoicesAreTheParentDimensionsNotUsedElsewhere() {
        DynamicObject a = dimension("A");
        DynamicObject b = dimension("B");
        DynamicObject c = dimension("C");
        FormView parent = openNew("oatr_reviewactivitytpl");
        for (DynamicObject dim : new DynamicObject[] {a, b, c}) {
            // Each dimension gets its own dimesionentry row, and setValue with the new row index
            // fills that row.
            parent.getModel().setValue("reviewdimension", dim.getPkValue(), parent.getModel().createNewEntryRow("dimesionentry"));
        }
        FormView map = openMapPage(parent);
        // B, used as the y axis, must be excluded from the x-axis choices.
        map.getModel().setValue("yaxisdim", b.getPkValue());

        // beforeSelect on an axis pushes updateOptions with the combos nested under data.data,
        // leaving A and C.
        map.customEvent("customcontrolap", "beforeSelect", "{\"field\":\"xaxisdim\"}");
        Map<String, Object> options = pushed(map, "customcontrolap");
        assertEquals("updateOptions", options.get("eventName"));
        @SuppressWarnings("unchecked")
        CommonComboInfo[] combos = (CommonComboInfo[]) ((Map<String, Object>) options.get("data")).get("data");
        assertEquals(Arrays.asList("A", "C"), Arrays.stream(combos).map(CommonComboInfo::getName).collect(Collectors.toList()));

        // On percarddim, beforeSelect opens a list picker instead, and every filter on it holds
        // the same unused dimensions A and C.
        map.customEvent("customcontrolap", "beforeSelect", "{\"field\":\"percarddim\"}");
        ListShowParameter picker = (ListShowParameter) map.getLastShownForm();
        for (QFilter filter : picker.getListFilterParameter().getQFilters()) {
            assertEquals(Arrays.asList(a.getPkValue(), c.getPkValue()), filter.getValue());
        }
    }

    @Test
    public void cardDimensionsPickedInTheFieldAreListedByName() {
        DynamicObject a = dimension("A");
        DynamicObject b = dimension("B");
        FormView parent = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(parent);

        // percarddim takes an array of keys, and the pushed config lists them by dimension name in
        // the given order.
        map.getModel().setValue("percarddim", new Object[] {a.getPkValue(), b.getPkValue()});

        List<String> names = Arrays.stream(pushedMap(map).getPerCardDim().getDimensions())
                .map(CommonComboInfo::getName).collect(Collectors.toList());
        assertEquals(Arrays.asList("A", "B"), names);
    }

    @Test
    public void onTheActivityASameSizedTemplateUpdatesTheGridAndKeepsTheAxes() {
        FormView[] pages = activityMapOn(gridTemplate("T1", 3, 3));
        FormView map = pages[1];
        DynamicObject t2 = gridTemplate("T2", 3, 3);

        // T1 and T2 are both 3x3, so the confirm offers to update the grid. After Yes the blocks
        // carry T2 names, such as "T2-1", and the x axis keeps its three divide values.
        map.getModel().setValue("gridtemplate", t2.getPkValue());
        assertEquals("切换将更新宫格地图相关配置，是否确认切换？", lastConfirm(map));
        map.answerConfirm(MessageBoxResult.Yes);

        TalentMapConfigInfo stored = config(parentRow(pages[0]).getString("talentmapconfig_tag"));
        assertEquals("T2-1", stored.getGridData().getGridBlocks().get(0).getName().getText());
        assertEquals("T2", stored.getGridTemplate().getName());
        assertEquals(3, stored.getxAxisInfo().getDivideScale().getValues().length);
    }

    @Test
    public void onTheActivityACancelledSwitchToAnotherSizePutsTheOldTemplateBack() {
        DynamicObject t1 = gridTemplate("T1", 3, 3);
        FormView[] pages = activityMapOn(t1);
        FormView map = pages[1];
        String before = parentRow(pages[0]).getString("talentmapconfig_tag");

        // A 4x4 template differs in size from the 3x3, so the confirm offers to clear the config
        // instead.
        map.getModel().setValue("gridtemplate", gridTemplate("T4", 4, 4).getPkValue());
        assertEquals("切换将清空宫格地图相关配置，是否确认切换？", lastConfirm(map));
        // Cancel puts T1 back on the page, raises no second confirm for that restore, and leaves
        // the parent's serialized config as it was.
        map.answerConfirm(MessageBoxResult.Cancel);

        assertEquals(t1.getPkValue(), map.getModel().getDataEntity().getDynamicObject("gridtemplate").getPkValue());
        assertEquals(1, map.getConfirms().size());
        assertEquals(before, parentRow(pages[0]).getString("talentmapconfig_tag"));
    }


    @Test
    public void onTheTemplateClearingTheGridTemplateDoesNotRebuildTheOldGrid() {
        FormView parent = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(parent);
        map.getModel().setValue("gridtemplate", gridTemplate("T1", 3, 3).getPkValue());
        String built = parentRow(parent).getString("talentmapconfig_tag");

        // On a template, clearing the grid template pushes an empty grid to the control, but the
        // last built config stays on the parent row.
        map.getModel().setValue("gridtemplate", null);

        assertTrue(pushedMap(map).getGridData().getGridBlocks().isEmpty());
        assertEquals(built, parentRow(parent).getString("talentmapconfig_tag"));
    }

    @Test
    public void aMapStaysDefaultAndMakingAnotherDefaultAsksFirst() {
        FormView parent = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(parent);

        // The only map cannot stop being default: the page shows a tip and resets the value to
        // true.
        map.getModel().setValue("isdefaultmap", false);
        assertEquals("tip: 需设置一个默认宫格地图。", map.getNotifications().get(0));
        assertEquals(Boolean.TRUE, map.getModel().getValue("isdefaultmap"));

        // A second card is added and clicked, so the map page now shows a non-default map.
        parent.getModel().createNewEntryRow("talentmapentry");
        ((CardEntry) parent.getControl("talentmapentry")).rowClick(1);
        assertEquals(Boolean.FALSE, map.getModel().getValue("isdefaultmap"));
        // Making that map default asks first. On Cancel the page pushes changeDefaultMap to the
        // control, and both the field and the parent rows keep row 0 as default.
        map.getModel().setValue("isdefaultmap", true);
        assertEquals("操作成功后，将切换默认宫格地图，确定要继续吗？", lastConfirm(map));
        map.answerConfirm(MessageBoxResult.Cancel);

        assertEquals("changeDefaultMap", pushed(map, "customcontrolap").get("eventName"));
        assertEquals(Boolean.FALSE, map.getModel().getValue("isdefaultmap"));
        assertTrue((Boolean) parent.getModel().getValue("isdefaultmap", 0));
        assertFalse((Boolean) parent.getModel().getValue("isdefaultmap", 1));
    }

    @Test
    public void changingTheStrategyUnlocksEverythingInTheModelAndTheStoredConfig() {
        DynamicObject x = dimension("业绩");
        FormView parent = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(parent);
        map.getModel().setValue("gridtemplate", gridTemplate("T1", 3, 3).getPkValue());
        // Locks are set on the x axis, its divide scale, its value type, the grid template and the
        // default map, so the strategy change has locks to clear.
        map.customEvent("customcontrolap", "propertyChange",
                "{\"field\":\"xAxisInfo\",\"data\":{\"id\":\"" + x.getPkValue() + "\",\"lock\":true,"
                        + "\"divideScale\":{\"values\":[\"\",\"\",\"\"],\"lock\":true},\"valueType\":{\"type\":\"score\",\"lock\":true}}}");
        map.customEvent("customcontrolap", "propertyChange", "{\"field\":\"gridTemplate\",\"data\":{\"id\":\"\",\"lock\":true}}");
        map.customEvent("customcontrolap", "propertyChange", "{\"field\":\"defaultMap\",\"data\":{\"value\":true,\"lock\":true}}");

        // Changing referstrategy writes it to the parent row and turns every lock off, in the row
        // flags and in the stored config, while the lock icon stays visible.
        map.getModel().setValue("referstrategy", "B");

        DynamicObject row = parentRow(parent);
        assertEquals("B", row.getString("referstrategy"));
        assertFalse(row.getBoolean("isxaxisdimlock"));
        TalentMapConfigInfo stored = config(row.getString("talentmapconfig_tag"));
        assertTrue(stored.isLockIconVisible());
        assertFalse(stored.getxAxisInfo().isLock());
        assertFalse(stored.getGridTemplate().isLock());
        assertFalse(stored.getDefaultMap().isLock());
    }

    @Test
    public void aStrategyPickedForACardWithAnAxisButNoConfigIsStoredWithAValueTypedAxis() {
        // Row 1 has an x axis but no serialized config, so picking a strategy on it must create
        // one, and its x axis gets the value type "score".
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl");
        tpl.getDynamicObjectCollection("talentmapentry").addNew().set("isdefaultmap", true);
        tpl.getDynamicObjectCollection("talentmapentry").addNew().set("xaxisdim", dimension("业绩"));
        DataStore.save(tpl);
        FormView parent = open("oatr_reviewactivitytpl", tpl.getPkValue(), OperationStatus.EDIT);
        FormView map = openMapPage(parent);
        ((CardEntry) parent.getControl("talentmapentry")).rowClick(1);

        map.getModel().setValue("referstrategy", "B");

        TalentMapConfigInfo stored = config((String) parent.getModel().getValue("talentmapconfig_tag", 1));
        assertEquals("B", stored.getReferStrategy().getNumber());
        assertEquals("score", stored.getxAxisInfo().getValueType().getType());
    }

    @Test
    public void anActivityMapUnderAStrictStrategyIsReadOnly() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "act");
        DynamicObject mapRow = activity.getDynamicObjectCollection("talentmapentry").addNew();
        mapRow.set("isdefaultmap", true);
        // On an activity row with strategy "C", opening the map page disables the grid template
        // and strategy fields and pushes pageStatus "view".
        mapRow.set("referstrategy", "C");
        mapRow.set("xaxisdim", dimension("业绩"));
        DataStore.save(activity);
        FormView parent = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);

        FormView map = openMapPage(parent);

        assertEquals(Boolean.FALSE, map.getEnable("gridtemplate"));
        assertEquals(Boolean.FALSE, map.getEnable("referstrategy"));
        Map<String, Object> pushed = pushed(map, "customcontrolap");
        assertEquals("view", pushed.get("pageStatus"));
        TalentMapConfigInfo shown = (TalentMapConfigInfo) pushed.get("data");
        assertEquals("业绩", shown.getxAxisInfo().getName());
        // The pushed config is still built from the row's x axis, divide scale included, even
        // though the row has no grid template.
        assertTrue(shown.getxAxisInfo().getDivideScale() != null);
        assertNull(parentRow(parent).getDynamicObject("gridtemplate"));
    }
}
