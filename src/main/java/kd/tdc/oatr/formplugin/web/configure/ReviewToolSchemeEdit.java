package kd.tdc.oatr.formplugin.web.configure;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.EvaluationItemQueryService;

/**
 * Form plugin for a review tool scheme whose "entryentity" rows each pair an evaluation item with
 * a derived "capacityitem". It keeps the derived value in step with the item on load and when
 * items are added. After load, each row's capacity item is recopied from its evaluation item, and
 * the form is marked unchanged. The "addrow" operation opens a multi-select "oatr_evaluationitem"
 * list scoped to the create org, and the close callback appends only items not yet present. When
 * the custom parameter "isOnlyView" is "1", the modify, disable, submit and audit buttons are
 * hidden.
 */
public class ReviewToolSchemeEdit extends HRDataBaseEdit {

    /**
     * Created once per plugin instance and used only to load the capacity items of newly picked
     * evaluation items.
     */
    private final EvaluationItemQueryService evaluationItemQueryService =
            (EvaluationItemQueryService) ServiceFactory.getService(EvaluationItemQueryService.class);

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.initCapacityItem();
    }

    /**
     * Copies each row's capacity item from its evaluation item, so the shown capacity item always
     * follows the item itself.
     */
    private void initCapacityItem() {
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        // Changes made between beginInit and endInit are applied as initialisation, not as user
        // edits.
        getModel().beginInit();
        for(int i = 0; i < entryRowCount; i++){
            DynamicObject evaluationItem = (DynamicObject) getModel().getValue("evaluationitem", i);
            // A row with no evaluation item keeps its existing capacity item.
            if (evaluationItem != null){
                long capacityItemId = evaluationItem.getLong("capacityitem.id");
                getModel().setValue("capacityitem", capacityItemId, i);
            }
        }
        getModel().endInit();
        // Values set in init mode are not sent to the client by themselves, so the entry grid is
        // refreshed here.
        getView().updateView("entryentity");
        // Clears the dirty flag so that just opening the scheme does not prompt a save.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag is read as a String. Any value other than "1", including a missing one, leaves
        // every button visible.
        String isOnlyView = (String) getView().getFormShowParameter().getCustomParam("isOnlyView");
        if (HRStringUtils.equals(isOnlyView,"1")){
            // Hides the four editing and workflow buttons for read-only opening.
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify", "bar_disable", "bar_submit","bar_audit"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String key = source.getOperateKey();
        if (HRStringUtils.equals(key, "addrow")) {
            // The standard blank row is suppressed. New rows come only from the picker result in
            // closedCallBack.
            args.setCancel(true);
            DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
            long orgId = HRDyObjectPropUtil.getId(createOrg);
            // The second argument requests multi-selection, and setUseOrgId limits the list to
            // items available to the scheme's create org.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_evaluationitem", true);
            showListForm.setUseOrgId(orgId);
            List<Long> itemIds = this.getExistItemIds();
            if (!CollectionUtils.isEmpty(itemIds)) {
                // Items already in the entry open as preselected.
                showListForm.setSelectedRows(itemIds.toArray());
            }
            // The action id here is what closedCallBack tests to recognise this picker.
            showListForm.setCloseCallBack(new CloseCallBack(this, "action_addEvaluationItem"));
            getView().showForm(showListForm);
        }
    }

    /**
     * Collects the evaluation item id of every entry row, in row order, duplicates kept.
     */
    private List<Long> getExistItemIds() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        return entryEntity.stream()
                .map((entity) -> entity.getLong("evaluationitem.id"))
                .collect(Collectors.toList());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Closing the picker without a choice gives null return data, and nothing happens.
        if (HRStringUtils.equals(actionId, "action_addEvaluationItem") && evt.getReturnData() != null) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            List<Long> returnItemIds = selectedRows.stream().map((selectedRow) -> {
                return Long.valueOf(selectedRow.getPrimaryKeyValue().toString());
            }).collect(Collectors.toList());
            List<Long> existItemIds = this.getExistItemIds();
            // Keeps only items not yet in the entry. For example, picking 21 and 22 when 22 exists
            // adds one row, for 21.
            returnItemIds.removeAll(existItemIds);
            if (returnItemIds.isEmpty()) {
                // If every picked item is already present, the method stops before any query or
                // row creation.
                return;
            }

            DynamicObject[] evaluationItemObjs = this.evaluationItemQueryService.queryEvaluationItem(returnItemIds);
            // Maps item id to capacity item id. The merge function keeps the later value when an
            // id repeats.
            Map<Long, Long> capacityItemIdMap =
                    Arrays.stream(evaluationItemObjs)
                            .collect(Collectors.toMap(evaluationItem -> evaluationItem.getLong("id"),
                                    evaluationItem -> evaluationItem.getLong("capacityitem.id"), (v1, v2) -> v2));


            getModel().beginInit();
            // New row indexes correspond by position to returnItemIds, so the loop pairs row i
            // with item i.
            int[] newEntryRow = getModel().batchCreateNewEntryRow("entryentity", returnItemIds.size());
            for(int i = 0; i < newEntryRow.length; i++) {
                int row = newEntryRow[i];
                Long itemId = returnItemIds.get(i);
                getModel().setValue("evaluationitem", itemId, row);
                // An item the query did not return gives a null from the map, so that row's
                // capacity item stays empty.
                getModel().setValue("capacityitem", capacityItemIdMap.get(itemId), row);
            }
            getModel().endInit();
            // Refreshes the grid so the rows added in init mode appear on the client.
            getView().updateView("entryentity");
        }
    }
}
