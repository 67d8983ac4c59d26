/*
 * Exercises the tool tabs of the review activity template: inner questionnaires in
 * entryentity_inner and outer tool schemes in entryentity_outer. Picks go through a list that a
 * button or operation opens and that pick returns. After each change the tab caption shows the row
 * count as name(count). Other tests cover preview, hyperlinks that open related forms read-only,
 * saving after a picked scheme was deleted, and a row deletion that does not leave the form dirty
 * on close.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.tdc.oatr.HostTestSupport;

public class ReviewActivityTplToolPluginTest extends HostTestSupport {

    /**
     * Saves a tool scheme, then fills its entryentity with one row per given item and saves it
     * again; with no items the scheme has no rows, and the outer grid counts that as 0.
     */
    private static DynamicObject scheme(String name, String toolType, DynamicObject... items) {
        DynamicObject scheme = save("oatr_reviewtoolscheme", "name", name, "tooltype", toolType);
        for (DynamicObject item : items) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("evaluationitem", item);
        }
        DataStore.save(scheme);
        return scheme;
    }

    /**
     * Reads one field from every row of an entry, in row order.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        return view.getModel().getEntryEntity(entry).stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /**
     * Opens a new template and its map child page, then clicks outer_add and returns the schemes'
     * keys through the picker, so the outer grid holds one row per scheme in argument order.
     */
    private static FormView templateWithOuterTools(DynamicObject... schemes) {
        FormView view = openNew("oatr_reviewactivitytpl");
        openShown(view, "oatr_reviewtalentmap");
        ((Control) view.getControl("outer_add")).click();
        pick(view, Arrays.stream(schemes).map(DynamicObject::getPkValue).toArray());
        return view;
    }

    @Test
    public void openingCountsToolsInTheTabsAndViewHidesTheEditButtons() {
        DynamicObject scheme = scheme("360", "");
        DynamicObject tpl = save("oatr_reviewactivitytpl", "name", "tpl");
        tpl.getDynamicObjectCollection("entryentity_outer").addNew().set("outer_tool", scheme);
        DataStore.save(tpl);

        // In VIEW status the add button is hidden, and the tab text counts the single stored row.
        FormView view = open("oatr_reviewactivitytpl", tpl.getPkValue(), OperationStatus.VIEW);

        assertEquals("系统外部(1)", view.getTexts().get("outertooltab"));
        assertEquals("系统内部", view.getTexts().get("innertooltab"));
        // The scheme was saved with an empty tool type, yet the outer_tool.tooltype reference
        // reads "30" on the row.
        assertEquals("30", view.getModel().getEntryEntity("entryentity_outer").get(0).getString("outer_tool.tooltype"));
        assertFalse(view.getVisible("outer_add"));
    }

    @Test
    public void questionnairesPickedAreAddedUntickedOnesRemovedAndPreviewed() {
        DynamicObject emp = save("oatr_questionnaire", "id", 1010L, "name", "员工自评");
        DynamicObject sup = save("oatr_questionnaire", "id", 1020L, "name", "上级评价");
        FormView view = openNew("oatr_reviewactivitytpl");

        ((Control) view.getControl("tabop_add")).click();
        // Rows come in pick order, and questionnaire_id holds the long id given at save.
        pick(view, emp.getPkValue(), sup.getPkValue());
        assertEquals(Arrays.asList(1010L, 1020L), column(view, "entryentity_inner", "questionnaire_id"));
        assertEquals("系统内部(2)", view.getTexts().get("innertooltab"));
        assertEquals("success: 添加成功。", view.getNotifications().get(0));

        // The add operation reopens the picker with the current rows preselected; returning only
        // sup then drops emp, so a pick replaces the set rather than adding to it.
        view.invokeOperation("add");
        assertEquals(Arrays.asList((Object) 1010L, 1020L), Arrays.asList(((ListShowParameter) view.getLastShownForm()).getSelectedRows()));
        pick(view, sup.getPkValue());
        assertEquals(Arrays.asList(1020L), column(view, "entryentity_inner", "questionnaire_id"));

        ((EntryGrid) view.getControl("entryentity_inner")).selectRows(0);
        ((Control) view.getControl("tabop_preview")).click();
        assertEquals("oatr_superioreval_layout", view.getLastShownForm().getFormId());
        assertEquals(OperationStatus.VIEW, view.getLastShownForm().getStatus());
    }


    @Test
    public void outerToolsAreRebuiltFromThePickedSchemesWithTheirEvaluationItems() {
        DynamicObject a = save("oatr_evaluationitem", "name", "a");
        DynamicObject b = save("oatr_evaluationitem", "name", "b");
        DynamicObject s1 = scheme("360", "10", a, b);
        DynamicObject s2 = scheme("访谈", "");
        FormView view = templateWithOuterTools(s1, s2);

        assertEquals(Arrays.asList("360", "访谈"), column(view, "entryentity_outer", "toolname"));
        // evaluationitem_num counts each scheme's entry rows: two for s1 and none for s2.
        assertEquals(Arrays.asList(2, 0), column(view, "entryentity_outer", "evaluationitem_num"));
        assertEquals("系统外部(2)", view.getTexts().get("outertooltab"));
        assertEquals("success: 操作成功。", view.getNotifications().get(0));

        // Run as an operation, outer_add reopens the picker with both schemes preselected;
        // returning only s2 rebuilds the grid with that scheme alone.
        view.invokeOperation("outer_add");
        assertEquals(Arrays.asList(s1.getPkValue(), s2.getPkValue()),
                Arrays.asList(((ListShowParameter) view.getLastShownForm()).getSelectedRows()));
        pick(view, s2.getPkValue());
        assertEquals(Arrays.asList("访谈"), column(view, "entryentity_outer", "toolname"));
    }

    @Test
    public void outerLinksOpenTheEvaluationItemsAndTheSchemeReadOnly() {
        DynamicObject a = save("oatr_evaluationitem", "name", "a");
        DynamicObject s1 = scheme("360", "10", a);
        FormView view = templateWithOuterTools(s1);
        EntryGrid grid = view.getControl("entryentity_outer");

        // The item-count link opens the related items with the scheme name plus a suffix as
        // caption and the item ids as a JSON array in the id param.
        grid.clickHyperLink(0, "evaluationitem_num");
        FormShowParameter items = view.getLastShownForm();
        assertEquals("oatr_outtoolrelevaluation", items.getFormId());
        assertEquals("360_评估项", items.getCaption());
        assertEquals("[" + a.getPkValue() + "]", items.getCustomParam("id"));

        // The name link opens the scheme by primary key with isOnlyView "1", the parameter that
        // ReviewToolSchemeEditTest shows hides the scheme's edit buttons.
        grid.clickHyperLink(0, "outer_name");
        BaseShowParameter schemeForm = (BaseShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewtoolscheme", schemeForm.getFormId());
        assertEquals(s1.getPkValue(), schemeForm.getPkId());
        assertEquals("1", schemeForm.getCustomParam("isOnlyView"));
    }

    @Test
    public void savingDropsAToolDeletedMeanwhileAndIsRefused() {
        DynamicObject s1 = scheme("360", "10");
        DynamicObject s2 = scheme("访谈", "10");
        FormView view = templateWithOuterTools(s1, s2);
        // s1 is deleted from the store and its row's reference cleared, which is how the form sees
        // a scheme removed after it was picked.
        DataStore.delete("oatr_reviewtoolscheme", s1.getPkValue());
        view.getModel().getEntryEntity("entryentity_outer").get(0).set("outer_tool", null);

        // The first save fails and names the removed tool by the row's toolname; the error sits at
        // index 1 because index 0 holds the earlier pick success.
        assertFalse(view.invokeOperation("save").isSuccess());

        assertEquals("error: 360已被其他用户删除或禁用，请重新确认盘点工具。", view.getNotifications().get(1));
        // The failed save also drops the stale row, so nothing is stored yet.
        assertEquals(Arrays.asList("访谈"), column(view, "entryentity_outer", "toolname"));
        assertTrue(DataStore.loadAll("oatr_reviewactivitytpl").isEmpty());
        // A second save, with only the surviving row, succeeds and stores s2.
        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObjectCollection stored = DataStore.loadAll("oatr_reviewactivitytpl").get(0).getDynamicObjectCollection("entryentity_outer");
        assertEquals(s2.getPkValue(), stored.get(0).getDynamicObject("outer_tool").getPkValue());
    }

    @Test
    public void deletingAToolRowRecountsItsTabAndClosingDoesNotAskToSaveTheTools() {
        FormView view = templateWithOuterTools(scheme("360", "10"), scheme("访谈", "10"));
        // outer_delete removes the current row, so row 0 is made current first.
        view.getModel().setEntryCurrentRowIndex("entryentity_outer", 0);

        ((Control) view.getControl("outer_delete")).click();

        assertEquals("系统外部(1)", view.getTexts().get("outertooltab"));
        assertEquals("success: 删除成功。", view.getNotifications().get(1));
        assertEquals(Arrays.asList("访谈"), column(view, "entryentity_outer", "toolname"));
        // The deletion marks the model as changed, but after close the flag reads false, so
        // closing does not ask to save the tool grid.
        assertTrue(view.getModel().getDataChanged());
        view.close();
        assertFalse(view.getModel().getDataChanged());
    }
}
