/*
 * Checks how the activity form manages its talent map card entry: copying maps from a template and
 * clearing them, which map is default and selected, the map page's template-change flag, and
 * saving with the default map moved first. Tests open an activity with the map page embedded. They
 * send map actions through one operation that carries the action name as a variable, then read
 * titles and fields back from the model. template builds a template with a locked default map and
 * an empty one; openActivityWithOwnMap builds a stored activity with one own default map and one
 * scope org.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.formplugin.web.activity.template.TalentMapTestSupport;

public class ReviewActivityMapConfigEditTest extends TalentMapTestSupport {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;


    private static List<String> titles(FormView view) {
        return view.getModel().getEntryEntity("talentmapentry").stream()
                .map(row -> row.getString("maptitle")).collect(Collectors.toList());
    }

    /**
     * Map actions share one operation; the action name travels as the interactAction variable.
     */
    private static void interact(FormView view, String action) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", action);
        view.invokeOperation("mapinteract", option);
    }

    /** A template with a default 3x3 map on two dimensions (locked) and a second, empty map. */
    private static DynamicObject template(DynamicObject grid, DynamicObject x, DynamicObject y) {
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl");
        DynamicObjectCollection maps = tpl.getDynamicObjectCollection("talentmapentry");
        DynamicObject first = maps.addNew();
        first.set("isdefaultmap", true);
        first.set("referstrategy", "B");
        first.set("gridtemplate", grid);
        first.set("isgridtemplatelock", true);
        first.set("xaxisdim", x);
        first.set("yaxisdim", y);
        // The per-card dimension field takes an array of ids, here only x's.
        first.set("percarddim", new Object[] {x.getPkValue()});
        first.set("talentmapconfig_tag", "{}");
        maps.addNew().set("referstrategy", "A");
        DataStore.save(tpl);
        return tpl;
    }

    private FormView openActivityWithOwnMap() {
        DynamicObject activity = save("oatr_reviewactivity", "name", "act");
        DynamicObject own = activity.getDynamicObjectCollection("talentmapentry").addNew();
        own.set("maptitle", "own");
        own.set("isdefaultmap", true);
        // The scope org row lets the save in savingPutsTheDefaultMapFirstAndReloads pass, since
        // the edit form refuses a save without org scope.
        activity.getDynamicObjectCollection("adminorgentry").addNew().set("adminorgvid", save("bos_org", "name", "o"));
        DataStore.save(activity);
        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        openMapPage(view);
        return view;
    }

    @Test
    public void switchingTemplateCopiesItsMapsAndClearingRemovesThemAgain() {
        DynamicObject x = dimension("业绩");
        DynamicObject y = dimension("潜力");
        DynamicObject tpl = template(gridTemplate("3x3", 3, 3), x, y);
        FormView view = openActivityWithOwnMap();
        view.getModel().setValue("activitytemplate", tpl.getPkValue());

        interact(view, "updateTemplateTalentMapData");

        // The own map is replaced. The copied default map is titled from its two dimension names
        // joined by +, and the untitled copy gets a numbered default title.
        assertEquals(Arrays.asList("业绩+潜力", "宫格地图1"), titles(view));
        DynamicObjectCollection maps = view.getModel().getEntryEntity("talentmapentry");
        DynamicObjectCollection tplMaps = tpl.getDynamicObjectCollection("talentmapentry");
        // entrysourceid links each copied row to its template row, in template order.
        assertEquals(tplMaps.get(0).getLong("id"), maps.get(0).getLong("entrysourceid"));
        assertEquals(tplMaps.get(1).getLong("id"), maps.get(1).getLong("entrysourceid"));
        assertEquals("B", maps.get(0).getString("referstrategy"));
        assertNull(maps.get(1).getDynamicObject("gridtemplate"));

        interact(view, "cleanTalentMapData");

        // Clearing removes the locked default copy, keeps the second one and resets its
        // entrysourceid to 0, detaching it from the template.
        assertEquals(Arrays.asList("宫格地图1"), titles(view));
        assertEquals(0L, view.getModel().getEntryEntity("talentmapentry").get(0).getLong("entrysourceid"));
    }

    @Test
    public void clearingKeepsOwnMapsTheNextDeleteShowsTheDefaultMapAndClosingDoesNotAsk() {
        FormView view = openActivityWithOwnMap();
        view.getModel().createNewEntryRow("talentmapentry");
        assertEquals(Arrays.asList("own", "宫格地图1"), titles(view));
        // A map added next to an existing default does not become the default.
        assertFalse((Boolean) view.getModel().getValue("isdefaultmap", 1));

        interact(view, "cleanTalentMapData");
        assertEquals(Arrays.asList("own", "宫格地图1"), titles(view));
        // isselect 1 marks the selected card, here the added row after clearing.
        assertEquals("1", view.getModel().getValue("isselect", 1));

        view.getModel().deleteEntryRow("talentmapentry", 1);
        // Deleting the selected row moves the selection to row 0.
        assertEquals("1", view.getModel().getValue("isselect", 0));
        assertTrue(view.getModel().getDataChanged());
        view.close();
        // Closing resets the changed flag, so closing is not expected to ask about unsaved
        // changes.
        assertFalse(view.getModel().getDataChanged());
    }

    @Test
    public void aTemplateWithoutMapsLeavesNoMapAndTheNextAddedMapBecomesTheDefault() {
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "empty");
        FormView view = openActivityWithOwnMap();
        view.getModel().setValue("activitytemplate", tpl.getPkValue());

        interact(view, "updateTemplateTalentMapData");
        // A template with no maps leaves the entry empty, and the activity's own map is gone too.
        assertTrue(titles(view).isEmpty());

        view.getModel().createNewEntryRow("talentmapentry");
        assertEquals(Arrays.asList("宫格地图1"), titles(view));
        assertTrue((Boolean) view.getModel().getValue("isdefaultmap", 0));
    }

    /**
     * The map page must get isupdatetpl when the grid template was updated after the row picked
     * it.
     */
    @Test
    public void aMapPageIsToldWhenItsGridTemplateChangedAfterItWasPicked() {
        DynamicObject grid = save("oatr_gridtemplate", "name", "g", "updatetime", new Date(10 * DAY));
        DynamicObject activity = save("oatr_reviewactivity", "name", "act");
        for (long picked : new long[] {5, 12}) {
            DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
            map.set("gridtemplate", grid);
            map.set("gridtplselecttime", new Date(picked * DAY));
        }
        DataStore.save(activity);
        FormView view = open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);

        // Trace: the grid was updated on day 10 and the first row picked it on day 5, so it is
        // flagged as changed.
        assertEquals(Boolean.TRUE, shown(view, "oatr_reviewtalentmap").getCustomParam("isupdatetpl"));
        openMapPage(view);
        ((CardEntry) view.getControl("talentmapentry")).rowClick(1);
        // Row 1 picked the grid on day 12, after the update on day 10, so the flag turns false.
        assertEquals(Boolean.FALSE, shown(view, "oatr_reviewtalentmap").getCustomParam("isupdatetpl"));
    }

    @Test
    public void savingPutsTheDefaultMapFirstAndReloads() {
        FormView view = openActivityWithOwnMap();
        view.getModel().createNewEntryRow("talentmapentry");
        view.getModel().setValue("isdefaultmap", false, 0);
        view.getModel().setValue("isdefaultmap", true, 1);

        assertTrue(view.invokeOperation("save").isSuccess());

        // The save is followed by a refresh, and the reloaded rows put the default map first.
        assertEquals(Arrays.asList("save", "refresh"), view.getInvokedOperations());
        assertEquals(Arrays.asList("宫格地图1", "own"), titles(view));
    }
}
