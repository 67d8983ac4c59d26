/*
 * Runs a recommend-talent dialog whose entry rows each pair a review object with a talent pool and
 * a reason. Before binding, it fills the create org and one row per review object id passed in by
 * the opener. The add operation opens a modal multi-select list of review objects, and the rows
 * chosen there come back through closedCallBack and are appended by createEntry, the same routine
 * used at startup. Setting a row's talent pool is checked against the other rows, and a
 * review-object/pool pair already present is cleared. Confirm sends every row to the parent view
 * as a map and closes the dialog.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 推荐人才插件
 */
public class RecommendTalentPlugin extends HRDynamicFormBasePlugin {

    private static final String OPKEY_ADD = "add";
    private static final String OPKEY_DELETE = "delete";
    private static final String OPKEY_CONFIRM = "confirm";
    private static final String FIELD_TALENTPOOL = "talentpool";
    private static final String ENTRY_ENTRYENTITY = "entryentity";
    /**
     * Action id that links the list form opened in addEntry to the matching branch in
     * closedCallBack; the two must stay equal.
     */
    private static final String ACTION_ADD_REVIEW_OBJ = "addReviewObj";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Both run before binding, so the org and the prefilled rows are in the model when the
        // form first renders.
        setCreateOrg();
        setReviewObjectData();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The flag is read from the parent view's show parameters. Any non-zero value cancels
        // every operation on this dialog, not just one key.
        int cancelRight = this.getView().getParentView().getFormShowParameter().getCancelRight();
        if (cancelRight != 0) {
            // 判断是否改变了权限
            String errContent = ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_1", "tdc-oatr-formplugin");
            this.getView().showConfirm(errContent, MessageBoxOptions.None);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //添加分录
        if (HRStringUtils.equals(operateKey, OPKEY_ADD) && isOpSuccess(afterDoOperationEventArgs)) {
            addEntry();
        }
        //删除分录
        if (HRStringUtils.equals(operateKey, OPKEY_DELETE) && isOpSuccess(afterDoOperationEventArgs)) {
            deleteEntry();
        }
        //确定
        if (HRStringUtils.equals(operateKey, OPKEY_CONFIRM) && isOpSuccess(afterDoOperationEventArgs)) {
            confirm();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (HRStringUtils.equals(name, FIELD_TALENTPOOL)) {
            ChangeData[] changeSet = args.getChangeSet();//更新前后的值
            // Only the first change record is read, and a cleared pool (null) needs no duplicate
            // check.
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            DynamicObjectCollection recommendTalentEntry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTRYENTITY);
            if (recommendTalentEntry.isEmpty()) {
                return;
            }
            // The grid's current row is taken as the edited row and excluded, so a row is never
            // compared with itself.
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTRYENTITY);
            // 获取所有推荐人才，排除当前行
            List<String> talentPoolKeys = getTalentPoolKeyList(recommendTalentEntry, row);
            if (talentPoolKeys.isEmpty()) {
                return;
            }
            DynamicObject reviewObject = (DynamicObject) getModel().getValue("reviewobject", row);
            if (reviewObject == null) {
                return;
            }
            Long reviewObjId = (reviewObject.getLong("id"));
            long newPoolId = newValue.getLong("id");
            // Built the same way as the keys in getTalentPoolKeyList, by plain string joining:
            // review object 12 with pool 345 gives "12345".
            String key = reviewObjId + String.valueOf(newPoolId);
            if (talentPoolKeys.contains(key)) {
                String errorInfo = ResManager.loadKDString("当前列表中已存在重复数据，请勿重复维护。", "RecommendTalentPlugin_0", "tdc-oatr-formplugin");
                getView().showErrorNotification(errorInfo);
                // Clears the pool on the edited row. If this re-enters propertyChanged, the null
                // new value stops at the early return above.
                getModel().setValue(name, null, row);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (ACTION_ADD_REVIEW_OBJ.equals(actionId)){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData != null){
                // Primary keys are collected in selection order and handed to createEntry, which
                // appends rows after any already present.
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection)returnData;
                List<Object> selReviewObjIds = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                createEntry(selReviewObjIds);
            }
        }
    }

    /**
     * 将推荐人才数据返回给父页面
     */
    private void confirm() {
        // The entry is read from the full data entity, so every row counts, not only the selected
        // ones.
        DynamicObjectCollection recommendTalentEntry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTRYENTITY);
        if (recommendTalentEntry.isEmpty()) {
            String errorInfo = ResManager.loadKDString("没有需要执行的数据。", "RecommendTalentPlugin_1", "tdc-oatr-formplugin");
            getView().showTipNotification(errorInfo);
            return;
        }
        // 构建返回的人才信息
        List<Map<String, Object>> recommendTalentDataList = getRecommendTalentDataList(recommendTalentEntry);
        // The parent receives a list with one map per row, in row order, keyed by the names set in
        // getRecommendTalentDataList.
        getView().returnDataToParent(recommendTalentDataList);
        getView().close();
    }

    private List<Map<String, Object>> getRecommendTalentDataList(DynamicObjectCollection recommendTalentEntry) {
        List<Map<String, Object>> recommendTalentData = Lists.newArrayListWithCapacity(recommendTalentEntry.size());
        if (recommendTalentEntry.isEmpty()) {
            return recommendTalentData;
        }
        for (DynamicObject talentRow : recommendTalentEntry) {
            Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(5);
            // Reads the plain id, file and name fields that createEntry copied from the review
            // object, rather than the reference itself.
            talentInfoMap.put("reviewObjectId", talentRow.getLong("reviewobjectid"));
            talentInfoMap.put("talentFileId", talentRow.getLong("talentfileid"));
            talentInfoMap.put("reviewObjName", talentRow.getString("reviewobjname"));
            talentInfoMap.put("recommendPoolId", talentRow.getLong("talentpool.id"));
            talentInfoMap.put("recommendPoolName", talentRow.getString("talentpool.name"));
            talentInfoMap.put("recommendReason", talentRow.getString("reason"));
            recommendTalentData.add(talentInfoMap);
        }
        return recommendTalentData;
    }

    /**
     * 删除分录
     */
    private void deleteEntry() {
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(ENTRY_ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Removes the rows currently selected in the grid. With no selection the array is empty.
        this.getModel().deleteEntryRows(ENTRY_ENTRYENTITY, selectRows);
    }

    /**
     * 添加分录
     */
    private void addEntry() {
        // Both custom parameters are passed unchanged from this dialog's show parameters to the
        // list form, which uses them to scope its rows.
        Object collaborationFlag = this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        Object activityId = this.getView().getFormShowParameter().getCustomParam("activityId");
        // 添加参评对象
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
        showListForm.setCustomParam("activityId", activityId);
        showListForm.setCustomParam("collaboration_flag", collaborationFlag);
        showListForm.getOpenStyle().setShowType(ShowType.Modal);
        showListForm.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_REVIEW_OBJ));
        // 状态
        ListFilterParameter filterParameter = new ListFilterParameter();
        // Rows whose reviewstatus equals the UN_IN code are hidden from the selection list.
        filterParameter.getQFilters().add(new QFilter("reviewstatus", "!=", ObjectStatusEnum.UN_IN.getCode()));
        showListForm.setListFilterParameter(filterParameter);
        this.getView().showForm(showListForm);
    }

    /**
     * 获取推荐人才，排除某行
     * @return 参评对象id 加的 人才库id
     */
    private List<String> getTalentPoolKeyList(DynamicObjectCollection recommendTalentEntry, int row) {
        List<String> talentPoolIdKeys = Lists.newArrayListWithExpectedSize(recommendTalentEntry.size());
        // Skips the excluded row and any row whose review object or pool id is 0. getLong gives 0
        // when the field is unset, so half-filled rows never count as duplicates.
        for (int i = 0; i < recommendTalentEntry.size(); i++) {
            if (i == row) {
                continue;
            }
            DynamicObject entry = (DynamicObject) recommendTalentEntry.get(i);
            long reviewObjId = entry.getLong("reviewobject.id");
            long talentPoolId = entry.getLong("talentpool.id");
            if (reviewObjId == 0 || talentPoolId == 0) {
                continue;
            }
            talentPoolIdKeys.add(reviewObjId + String.valueOf(talentPoolId));
        }
        return talentPoolIdKeys;
    }

    /**
     * 是否执行成功
     */
    private boolean isOpSuccess(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A missing operation result counts as failure.
        if (afterDoOperationEventArgs.getOperationResult() != null) {
            return afterDoOperationEventArgs.getOperationResult().isSuccess();
        }
        return false;
    }

    /**
     * 设置评审任务对应组织
     */
    private void setCreateOrg() {
        Object createOrg = this.getView().getFormShowParameter().getCustomParam("createorg");
        if (createOrg != null) {
            // The parameter is turned into a Long through its string form, so both numeric and
            // string ids work. A non-numeric value throws NumberFormatException.
            this.getModel().setValue("createorg", Long.valueOf(createOrg.toString()));
        }
    }

    /**
     * 设置参评对象数据到分录
     */
    private void setReviewObjectData() {
        Object reviewObjectIdsJson = this.getView().getFormShowParameter().getCustomParam("reviewObjectIds");
        if (reviewObjectIdsJson != null) {
            // The parameter is a JSON array string. createEntry later converts each element
            // through toString, so numbers and numeric strings both work.
            List<Object> reviewObjIds = (List) SerializationUtils.fromJsonString(reviewObjectIdsJson.toString(), List.class);
            createEntry(reviewObjIds);
        }
    }

    /**
     * 批量创建分录
     */
    private void createEntry(List<Object> reviewObjIds) {
        // An empty list adds no rows. Both callers check for null before calling.
        if (reviewObjIds.size() == 0) {
            return;
        }
        // Positions in the returned row-index array match positions in reviewObjIds one to one.
        int[] entryRows = getModel().batchCreateNewEntryRow(ENTRY_ENTRYENTITY, reviewObjIds.size());
        for (int i = 0; i < entryRows.length; i++) {
            getModel().setValue("reviewobject", Long.valueOf(reviewObjIds.get(i).toString()), entryRows[i]);
            // Reading the value back after setting it by id gives the loaded review object. Its
            // id, talentfile.id and name are copied into the plain fields that confirm later
            // reads.
            DynamicObject reviewObject = (DynamicObject) getModel().getValue("reviewobject", entryRows[i]);
            getModel().setValue("reviewobjectid", Long.valueOf(reviewObject.getLong("id")), entryRows[i]);
            getModel().setValue("talentfileid", Long.valueOf(reviewObject.getLong("talentfile.id")), entryRows[i]);
            getModel().setValue("reviewobjname", reviewObject.getString("name"), entryRows[i]);
        }
    }

}
