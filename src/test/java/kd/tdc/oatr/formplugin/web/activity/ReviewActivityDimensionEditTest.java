/*
 * Covers the dimension entry of a review activity form. The tests add dimensions through a picker
 * and delete them with confirms that depend on map references. They also attach evaluation schemes
 * per row, refuse saves whose rows keep a deleted scheme's name, and block a collaborator whose
 * group no longer grants access. Activities are built through the support helpers and stored
 * before being opened in edit mode, so each form starts from saved rows.
 */
package kd.tdc.oatr.formplugin.web.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class ReviewActivityDimensionEditTest extends ActivityTestSupport {

    /**
     * The name is always dim followed by the number, which the delete error message quotes as
     * dimD1.
     */
    private static DynamicObject dimension(String number) {
        return save("oatr_reviewdimension", "number", number, "name", "dim" + number);
    }

    /**
     * Dimensions are added in argument order; the status is A in most tests and B for the running
     * activity case.
     */
    private static DynamicObject activityWithDims(String status, DynamicObject... dims) {
        DynamicObject activity = activity("a", status);
        for (DynamicObject dim : dims) {
            activity.getDynamicObjectCollection("dimesionentry").addNew().set("reviewdimension", dim);
        }
        DataStore.save(activity);
        return activity;
    }

    private static FormView open(DynamicObject activity) {
        return open("oatr_reviewactivity", activity.getPkValue(), OperationStatus.EDIT);
    }

    /**
     * Returns the dimension numbers of the entry rows in row order, read through the reference.
     */
    private static List<String> dimNumbers(FormView view) {
        return view.getModel().getEntryEntity("dimesionentry").stream()
                .map(row -> row.getString("reviewdimension.number")).collect(Collectors.toList());
    }

    /**
     * With D2 already present, the picker filters it out with a not in condition. D3 and D1,
     * picked in that order, end up sorted as D1, D2, D3.
     */
    @Test
    public void addedDimensionsAreOfferedWithoutExistingOnesAndSortedByNumber() {
        DynamicObject d1 = dimension("D1");
        DynamicObject d2 = dimension("D2");
        DynamicObject d3 = dimension("D3");
        FormView view = open(activityWithDims("A", d2));

        ((Control) view.getControl("advconbaritem_newentrydim")).click();
        ListShowParameter picker = (ListShowParameter) view.getLastShownForm();
        assertEquals("oatr_reviewdimension", picker.getBillFormId());
        assertTrue(picker.getListFilterParameter().getQFilters().get(0).toString().contains("not in"));
        pick(view, d3.getPkValue(), d1.getPkValue());

        assertEquals(Arrays.asList("D1", "D2", "D3"), dimNumbers(view));
        assertEquals("success: 添加成功。", last(view));
    }

    /**
     * Rows 0 and 2 are selected, so the confirm quotes 2 records and only D2 remains after Yes.
     */
    @Test
    public void unreferencedDimensionsAreDeletedAfterTheCountConfirm() {
        FormView view = open(activityWithDims("A", dimension("D1"), dimension("D2"), dimension("D3")));
        ((EntryGrid) view.getControl("dimesionentry")).selectRows(new int[] {0, 2}, 2);

        ((Control) view.getControl("advconbaritem_delentrydim")).click();
        assertEquals("你已选中2条记录，确定要继续吗？", lastConfirm(view));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Arrays.asList("D2"), dimNumbers(view));
        assertEquals("success: 删除成功。", last(view));
    }

    /**
     * D1 is the locked x axis and D2 the unlocked y axis, and the mixed selection raises the map
     * reference confirm. After Yes only D2 is removed and the client is asked to refresh the map
     * dimensions. The result page reports 2 in total, 1 deleted and 1 failed, naming D1 together
     * with dimD1.
     */
    @Test
    public void dimensionsUsedByTheMapAskFirstAndLockedOnesStay() {
        DynamicObject locked = dimension("D1");
        DynamicObject used = dimension("D2");
        DynamicObject activity = activityWithDims("A", locked, used);
        DynamicObject map = activity.getDynamicObjectCollection("talentmapentry").addNew();
        map.set("xaxisdim", locked);
        map.set("isxaxisdimlock", true);
        map.set("yaxisdim", used);
        DataStore.save(activity);
        FormView view = open(activity);
        ((EntryGrid) view.getControl("dimesionentry")).selectRows(new int[] {0, 1}, 1);

        view.invokeOperation("deleteentry_dim");
        assertTrue(lastConfirm(view).endsWith("已被宫格地图引用，删除后将清空宫格维度相关配置，确定要继续吗？"));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(Arrays.asList("D1"), dimNumbers(view));
        assertEquals(Arrays.asList("refreshCurrentMapDim"), view.getClientCallBacks());
        FormShowParameter result = view.getLastShownForm();
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共2条维度，删除成功1个，失败1个。", result.getCustomParam("title"));
        assertEquals(Arrays.asList("D1：“dimD1”已在宫格地图锁定，无法删除。"), result.getCustomParam("errorMsg"));
    }

    /**
     * For an activity in status B, the scheme picker on row 0 is filtered by dimension. Setting
     * the scheme copies its name S1 and its two items into the row, and clearing it empties both.
     */
    @Test
    public void schemeOfARunningActivityBringsItsItemsAndIsPickedForTheRowDimension() {
        DynamicObject dim = dimension("D1");
        DynamicObject scheme = save("oatr_evaluationscheme", "name", "S1", "dimension", dim);
        DynamicObjectCollection items = scheme.getDynamicObjectCollection("entryentity");
        items.addNew().set("evaluationitem", save("oatr_evaluationitem", "name", "i1"));
        items.addNew().set("evaluationitem", save("oatr_evaluationitem", "name", "i2"));
        DataStore.save(scheme);
        FormView view = open(activityWithDims("B", dim));
        view.getModel().setEntryCurrentRowIndex("dimesionentry", 0);

        ((BasedataEdit) view.getControl("evaluationscheme")).click();
        assertTrue(((ListShowParameter) view.getLastShownForm()).getListFilterParameter().getQFilters().toString()
                .contains("dimension"));
        view.getModel().setValue("evaluationscheme", scheme, 0);

        assertEquals("S1", view.getModel().getValue("dimschemename", 0));
        assertEquals(2, ((DynamicObjectCollection) view.getModel().getValue("dimevaluation", 0)).size());
        view.getModel().setValue("evaluationscheme", null, 0);
        assertNull(view.getModel().getValue("dimschemename", 0));
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("dimevaluation", 0)).isEmpty());
    }

    /**
     * On a template form the row name is likewise filled in from the chosen scheme.
     */
    @Test
    public void schemePickedOnTheTemplateKeepsItsName() {
        DynamicObject scheme = save("oatr_evaluationscheme", "name", "S1");
        FormView view = openNew("oatr_reviewactivitytpl");
        view.getModel().setValue("reviewdimension", dimension("D1"), view.getModel().createNewEntryRow("dimesionentry"));

        view.getModel().setValue("evaluationscheme", scheme, 0);

        assertEquals("S1", view.getModel().getValue("dimschemename", 0));
    }

    /**
     * The row still stores S1 as its name after the scheme row is deleted, so save fails with an
     * error that quotes this stored name.
     */
    @Test
    public void saveIsRefusedWhileARowKeepsTheNameOfADeletedScheme() {
        DynamicObject scheme = save("oatr_evaluationscheme", "name", "S1");
        DynamicObject activity = activityWithDims("A", dimension("D1"));
        activity.getDynamicObjectCollection("dimesionentry").get(0).set("evaluationscheme", scheme);
        activity.getDynamicObjectCollection("dimesionentry").get(0).set("dimschemename", "S1");
        DataStore.save(activity);
        DataStore.delete("oatr_evaluationscheme", scheme.getPkValue());
        FormView view = open(activity);

        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("error: S1已被其他用户删除或禁用，请重新确认盘点维度评估方案。", last(view));
    }

    /**
     * With the group stored with these values, the collaborator form treats the user as having
     * lost access. newentry_dim fails with the permission-changed confirm, and the unchanged
     * shown-form count proves that no picker was opened.
     */
    @Test
    public void collaboratorWhoLostTheGroupCannotChangeDimensions() {
        DynamicObject activity = activityWithDims("A", dimension("D1"));
        group(activity, "g", 1L, "0");
        FormView view = open("oatr_colreviewactivity", activity.getPkValue(), OperationStatus.EDIT);
        int shown = view.getShownForms().size();

        assertFalse(view.invokeOperation("newentry_dim").isSuccess());
        assertEquals("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", lastConfirm(view));
        assertEquals(shown, view.getShownForms().size());
    }
}
