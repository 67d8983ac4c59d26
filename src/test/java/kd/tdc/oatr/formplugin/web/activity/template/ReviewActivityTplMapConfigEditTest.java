/*
 * Drives the review activity template form through its talent-map card entry and the map page it
 * shows in a container. The tests check four things: a new template gets one default map; a grid
 * template picked in the map page is built and written back to the parent row as serialized
 * config; clicking or deleting a card moves the map page to that row; and a confirmed dimension
 * delete strips that dimension from every row. Each test opens the parent first and only then the
 * map page, because pushedMap and config read what the map page pushed and what it wrote back to
 * the parent row.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;

public class ReviewActivityTplMapConfigEditTest extends TalentMapTestSupport {

    /**
     * Collects the maptitle of each talentmapentry row in row order, so one assertion can compare
     * the whole list of map cards.
     */
    private static List<String> titles(FormView view) {
        return view.getModel().getEntryEntity("talentmapentry").stream()
                .map(row -> row.getString("maptitle")).collect(Collectors.toList());
    }

    @Test
    public void newTemplateStartsWithOneDefaultMapShownInTheMapContainer() {
        FormView view = openNew("oatr_reviewactivitytpl");

        // Row 0 is the only row of a new template, and isselect is stored as the string "1", not
        // as a boolean.
        DynamicObject row = view.getModel().getEntryEntity("talentmapentry").get(0);
        assertEquals(Arrays.asList("宫格地图1"), titles(view));
        assertTrue(row.getBoolean("isdefaultmap"));
        assertEquals("1", row.getString("isselect"));
        // The map page is expected as a child shown in the flextalentmap container, with
        // pageSource "template", and on a fresh template its gridtemplate param is "0".
        FormShowParameter child = shown(view, "oatr_reviewtalentmap");
        assertEquals("oatr_reviewtalentmap", child.getFormId());
        assertEquals("flextalentmap", child.getOpenStyle().getTargetKey());
        assertEquals("template", child.getCustomParam("pageSource"));
        assertEquals("0", child.getCustomParam("gridtemplate"));
        assertEquals(Boolean.FALSE, child.getCustomParam("islockdefaultmap"));
    }

    @Test
    public void gridTemplatePickedInTheMapPageIsBuiltAndPushedToTheRow() {
        DynamicObject grid = gridTemplate("3x3", 3, 3);
        FormView view = openNew("oatr_reviewactivitytpl");
        FormView map = openMapPage(view);

        // Setting the grid template on the map page must push a rebuilt config to its control and
        // also write the template and serialized config to the parent row; a 3x3 template gives 3
        // * 3 = 9 distribution ratio values.
        map.getModel().setValue("gridtemplate", grid.getPkValue());

        TalentMapConfigInfo shown = pushedMap(map);
        assertEquals(9, shown.getDistributionRatio().getValues().length);
        assertEquals(String.valueOf(grid.getPkValue()), shown.getGridTemplate().getId());
        DynamicObject row = view.getModel().getEntryEntity("talentmapentry").get(0);
        assertEquals(grid.getPkValue(), row.getDynamicObject("gridtemplate").getPkValue());
        assertEquals("3x3", config(row.getString("talentmapconfig_tag")).getGridTemplate().getName());

    }

    @Test
    public void rowClickAndDeleteSwitchTheMapPageToTheChosenOrDefaultMap() {
        DynamicObject x = dimension("业绩");
        FormView view = openNew("oatr_reviewactivitytpl");
        openMapPage(view);
        // A second card is added and given an x-axis dimension, so the map page's xaxisdim param
        // shows which of the two rows it is bound to.
        view.getModel().createNewEntryRow("talentmapentry");
        view.getModel().setValue("xaxisdim", x.getPkValue(), 1);
        CardEntry cards = view.getControl("talentmapentry");

        cards.rowClick(0);
        // The page found after the first click is reused for the later assertions, so switching
        // rows must update its show parameter in place.
        FormView map = FormView.findView(shown(view, "oatr_reviewtalentmap").getPageId());
        // Row 0 has no x-axis dimension, which the page param reports as "0".
        assertEquals("0", map.getFormShowParameter().getCustomParam("xaxisdim"));
        cards.rowClick(1);
        assertEquals(String.valueOf(x.getPkValue()), map.getFormShowParameter().getCustomParam("xaxisdim"));
        assertEquals("1", view.getModel().getValue("isselect", 1));

        // Deleting the selected row moves the selection and the map page back to row 0, the
        // default map.
        view.getModel().deleteEntryRow("talentmapentry", 1);
        assertEquals("0", map.getFormShowParameter().getCustomParam("xaxisdim"));
        assertEquals("1", view.getModel().getValue("isselect", 0));
    }

    @Test
    public void confirmedDimensionDeleteClearsItFromEveryMap() {
        DynamicObject x = dimension("业绩");
        DynamicObject y = dimension("潜力");
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl");
        // Both rows use x and y as axes and only row 0 is default; percarddim, a multi-value
        // field, takes an array of primary keys.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = tpl.getDynamicObjectCollection("talentmapentry").addNew();
            row.set("isdefaultmap", i == 0);
            row.set("xaxisdim", x);
            row.set("yaxisdim", y);
            row.set("percarddim", new Object[] {x.getPkValue(), y.getPkValue()});
        }
        DataStore.save(tpl);
        FormView view = open("oatr_reviewactivitytpl", tpl.getPkValue(), OperationStatus.EDIT);
        openMapPage(view);
        // When a row has both axes, its title joins the two dimension names with "+".
        assertEquals(Arrays.asList("业绩+潜力", "业绩+潜力"), titles(view));

        // The page cache carries a JSON array of the deleted dimension ids, which the
        // refreshCurrentMapDim callback reads, so the entry must be put before the callback runs.
        view.getPageCache().put("deleteDimIds", "[" + x.getPkValue() + "]");
        view.clientCallBack("refreshCurrentMapDim");

        // Every row loses x both as its x axis and from its card dimensions, which go from two to
        // one, while y stays in place.
        for (DynamicObject row : view.getModel().getEntryEntity("talentmapentry")) {
            assertNull(row.getDynamicObject("xaxisdim"));
            assertEquals(y.getPkValue(), row.getDynamicObject("yaxisdim").getPkValue());
            assertEquals(1, row.getDynamicObjectCollection("percarddim").size());
        }
    }
}
