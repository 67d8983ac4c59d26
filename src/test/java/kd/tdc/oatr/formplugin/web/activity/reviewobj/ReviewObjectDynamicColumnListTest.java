/*
 * Tests the dynamic columns the review-object list adds for an activity. Right after errormsg it
 * inserts talent-map columns keyed fi_, af_ and be_ plus the map entry id, then dim_ columns per
 * dimension and eval_ columns per dimension and item. Questionnaire-count and outer-tool-type
 * columns depend on the tools bound to the clicked group and on the activity's status. Cells are
 * filled from the object's entry rows. openObjectList, columnKeys and groupKeys are
 * package-visible so other list tests reuse them, and openObjectList relies on
 * ReviewObjectListTest.clickNode to select the tree node after opening.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewObjectDynamicColumnListTest extends HostTestSupport {

    /** The object or group page as the activity opens it, then the user clicks the node in its tree. */
    static ListView openObjectList(Object activityId, String nodeId, String openKey) {
        ListShowParameter parameter = new ListShowParameter();
        // The openKey picks the form: "oatr_reviewobject" opens bos_templatetreelist, and any
        // other key opens oatr_reviewobjecttreelist. The bill form is oatr_reviewobject either
        // way.
        parameter.setFormId("oatr_reviewobject".equals(openKey) ? "bos_templatetreelist" : "oatr_reviewobjecttreelist");
        parameter.setBillFormId("oatr_reviewobject");
        parameter.setCustomParam("activityId", activityId);
        parameter.setCustomParam("collaboration_flag", "0");
        parameter.setCustomParam("openKey", openKey);
        return ReviewObjectListTest.clickNode(ListView.open(parameter), nodeId);
    }

    static List<String> columnKeys(ListView view) {
        // Column keys in display order, so callers can use indexOf and subList to check positions.
        return view.getListColumns().stream().map(IListColumn::getListFieldKey).collect(Collectors.toList());
    }

    static List<String> groupKeys(ListView view) {
        return view.getListColumnGroups().stream().map(ListColumnGroup::getKey).collect(Collectors.toList());
    }

    private static String caption(ListView view, String key) {
        // Returns the caption of the first column with that key, or null when none exists; the
        // cast assumes matching columns are ListColumn.
        return view.getListColumns().stream().filter(column -> key.equals(column.getListFieldKey()))
                .map(column -> ((ListColumn) column).getCaption().toString()).findFirst().orElse(null);
    }

    /**
     * propertyValues alternate property name and value, so its length must be even; the values go
     * into one new entry row that is not saved here.
     */
    private static void addRow(DynamicObject object, String entry, Object... propertyValues) {
        DynamicObject row = object.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < propertyValues.length; i += 2) {
            row.set((String) propertyValues[i], propertyValues[i + 1]);
        }
    }

    @Test
    public void groupNodeShowsMapDimensionAndToolColumnsFilledFromTheObjects() {
        DynamicObject potential = save("oatr_reviewdimension", "name", "潜力");
        DynamicObject performance = save("oatr_reviewdimension", "name", "绩效");
        DynamicObject item = save("oatr_evaluationitem", "name", "学习力");
        // Status "C" is needed for the fi_ columns; the "B" activity in the next test shows af_
        // but no fi_.
        DynamicObject activity = save("oatr_reviewactivity", "activitystatus", "C");
        // The map entry pairs 潜力 as x with 绩效 as y, which gives the af_ caption "潜力绩效落位" asserted
        // below.
        addRow(activity, "talentmapentry", "xaxisdim", potential.getPkValue(), "yaxisdim", performance.getPkValue());
        addRow(activity, "dimesionentry", "reviewdimension", potential.getPkValue(),
                "dimevaluation", Collections.singletonList(item.getPkValue()));
        DataStore.save(activity);
        // The entry id is read after saving because both the column keys and the object's map rows
        // are built from it.
        long mapEntryId = activity.getDynamicObjectCollection("talentmapentry").get(0).getLong("id");
        DynamicObject group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activity.getPkValue());
        DynamicObject other = save("oatr_reviewgroup", "name", "G2", "reviewactivity", activity.getPkValue());
        DynamicObject tool = save("oatr_reviewtool", "reviewactivity", activity.getPkValue());
        // Each tool row is bound to a single group. G1 gets questionnaire 1010_S and the scheme
        // with no tooltype; G2 gets 1020_S and the scheme with tooltype "20". Opening G1 shows
        // only G1's tools: empquestionnum and tooltype_30 appear, while superiorquestionnum and
        // tooltype_20 do not.
        addRow(tool, "entryentity_inner", "questionnaire", save("oatr_questionnaire", "number", "1010_S").getPkValue(),
                "inner_reviewgroup", Collections.singletonList(group.getPkValue()));
        addRow(tool, "entryentity_inner", "questionnaire", save("oatr_questionnaire", "number", "1020_S").getPkValue(),
                "inner_reviewgroup", Collections.singletonList(other.getPkValue()));
        addRow(tool, "entryentity_outer", "outer_tool", save("oatr_reviewtoolscheme", "name", "360评估").getPkValue(),
                "outer_reviewgroup", Collections.singletonList(group.getPkValue()));
        addRow(tool, "entryentity_outer", "outer_tool", save("oatr_reviewtoolscheme", "name", "面谈", "tooltype", "20")
                .getPkValue(), "outer_reviewgroup", Collections.singletonList(other.getPkValue()));
        DataStore.save(tool);
        DynamicObject object = save("oatr_reviewobject", "name", "张三", "reviewactivity", activity.getPkValue(),
                "reviewgroup", group.getPkValue());
        // The three map rows, all keyed by the entry id as a string, fill fi_ from mapres, af_
        // from map and be_ from mapbefore.
        addRow(object, "entryentity_mapres", "mapkeyres", String.valueOf(mapEntryId), "mapvalueres", "明星");
        addRow(object, "entryentity_map", "mapkey", String.valueOf(mapEntryId), "mapvalue", "骨干");
        addRow(object, "entryentity_mapbefore", "mapbeforekey", String.valueOf(mapEntryId), "mapbeforevalue", "新星");
        addRow(object, "entryentity_dimension", "dimension", potential.getPkValue(), "dimensionvalue", "88");
        addRow(object, "entryentity_dimeval", "evaldim", potential.getPkValue(), "dimevalitem", item.getPkValue(),
                "dimevalvalue", "4");
        // Two error rows end up in the errormsg cell joined by a comma: "缺少上级,缺少问卷".
        addRow(object, "errormsgentry", "errormsgcontent", "缺少上级");
        addRow(object, "errormsgentry", "errormsgcontent", "缺少问卷");
        DataStore.save(object);

        ListView view = openObjectList(activity.getPkValue(), group.getPkValue().toString(), "oatr_reviewobject");

        String dim = "dim_" + potential.getPkValue();
        String eval = "eval_" + potential.getPkValue() + "_" + item.getPkValue();
        List<String> keys = columnKeys(view);
        int errorMsg = keys.indexOf("errormsg");
        // The five dynamic columns come immediately after errormsg, in exactly this order.
        assertEquals(Arrays.asList("fi_" + mapEntryId, "af_" + mapEntryId, "be_" + mapEntryId, dim, eval),
                keys.subList(errorMsg + 1, errorMsg + 6));
        assertEquals("潜力绩效落位", caption(view, "af_" + mapEntryId));
        assertEquals("学习力", caption(view, eval));
        assertTrue(keys.contains("empquestionnum"));
        assertFalse(keys.contains("superiorquestionnum"));
        // The scheme saved without a tooltype shows under tooltype_30, captioned "其他", and its
        // name becomes the cell value.
        assertEquals("其他", caption(view, "tooltype_30"));
        assertFalse(keys.contains("tooltype_20"));
        assertTrue(groupKeys(view).containsAll(Arrays.asList("dimgroup" + potential.getPkValue(), "outertoolgroup")));
        // The join button is hidden when a group node is open.
        assertFalse(view.getVisible("joinreviewobj"));

        assertEquals("明星", view.getCellText(0, "fi_" + mapEntryId));
        assertEquals("骨干", view.getCellText(0, "af_" + mapEntryId));
        assertEquals("新星", view.getCellText(0, "be_" + mapEntryId));
        assertEquals("88", view.getCellText(0, dim));
        assertEquals("4", view.getCellText(0, eval));
        assertEquals("缺少上级,缺少问卷", view.getCellText(0, "errormsg"));
        assertEquals("360评估", view.getCellText(0, "tooltype_30"));
    }

    @Test
    public void runningActivityHasNoFinalColumnsAndNoToolDropsTheQuestionnaires() {
        DynamicObject potential = save("oatr_reviewdimension", "name", "潜力");
        DynamicObject activity = save("oatr_reviewactivity", "activitystatus", "B");
        addRow(activity, "talentmapentry", "xaxisdim", potential.getPkValue(), "yaxisdim", potential.getPkValue());
        DataStore.save(activity);
        long mapEntryId = activity.getDynamicObjectCollection("talentmapentry").get(0).getLong("id");
        DynamicObject group = save("oatr_reviewgroup", "name", "G1", "reviewactivity", activity.getPkValue());

        // The alreadyjoin node of a "B" activity that has no review tool.
        ListView view = openObjectList(activity.getPkValue(), "alreadyjoin", "oatr_reviewobject");

        List<String> keys = columnKeys(view);
        assertFalse(keys.contains("fi_" + mapEntryId));
        assertTrue(keys.contains("af_" + mapEntryId));
        // With no tool saved, neither questionnaire column nor the associateeval group appears.
        assertFalse(keys.contains("empquestionnum"));
        assertFalse(keys.contains("superiorquestionnum"));
        assertFalse(groupKeys(view).contains("associateeval"));
    }

    @Test
    public void notJoinedNodeAndGroupPagesKeepTheDeclaredColumns() {
        DynamicObject activity = save("oatr_reviewactivity", "activitystatus", "B");
        // The notjoin node on the object page and the alreadyjoin node on the group page both keep
        // the two questionnaire columns declared on the form.
        ListView notJoined = openObjectList(activity.getPkValue(), "notjoin", "oatr_reviewgroup");
        ListView groupPage = openObjectList(activity.getPkValue(), "alreadyjoin", "oatr_reviewgroup");

        for (ListView view : Arrays.asList(notJoined, groupPage)) {
            assertTrue(columnKeys(view).containsAll(Arrays.asList("empquestionnum", "superiorquestionnum")));
        }
    }
}
