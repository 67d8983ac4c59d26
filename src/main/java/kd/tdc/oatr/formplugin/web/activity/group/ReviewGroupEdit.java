/*
 * Runs the edit form for a review group that belongs to a review activity. New data gets the
 * activity id passed in by the opener. Two tool grids (inner and outer tools) are refilled from
 * the activity's review tool at bind time and after every operation. A collaborator grid is kept
 * in step with a multi-select field. Collaborators are added through a user picker whose close
 * callback appends rows, and removed after a business-data check and a confirm box whose callback
 * deletes the rows. Before save, the current and originally bound collaborator ids, the activity
 * id, the tool rows and the form status are packed into operation option variables.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.activity.ReviewBusinessDataListService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

import org.apache.commons.lang.StringUtils;

public class ReviewGroupEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, ReviewEntryGridCommon {

    /**
     * Fetched once per plugin instance and shared by setToolEntry and setToolUse to read the
     * activity's review tool, its inner and outer tool entities, and the tool ids each group uses.
     */
    private final ReviewToolQueryService reviewToolQueryService = (ReviewToolQueryService) ServiceFactory.getService(ReviewToolQueryService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 考核任务
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Custom parameter supplied by whoever opened this form; it is copied into reviewactivity,
        // which setToolEntry, setToolUse and moveCollaborator later read as reviewactivity.id.
        Object activityId = formShowParameter.getCustomParam("activityId");
        this.getModel().setValue("reviewactivity", activityId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认工具
        loadToolEntryData();
        int cnt = this.getModel().getEntryEntity("entryentity").size();
        // Mirrors the stored colstatus string into the colstatusedit checkbox row by row: "1"
        // gives true, and any other value, including null, gives false. propertyChanged writes the
        // opposite direction.
        for (int i = 0; i < cnt; i++) {
            String colStatus = (String) this.getModel().getValue("colstatus", i);
            this.getModel().setValue("colstatusedit", "1".equals(colStatus), i);
        }
        // The tool grid rebuild and the checkbox mirroring above are made by the plugin, not by
        // the user, so the model is marked unchanged afterwards.
        this.getModel().setDataChanged(false);

    }

    /**
     * setToolUse sets flags on the rows that setToolEntry has just created, so the two must run in
     * this order, before both grid controls are redrawn and their tab titles updated.
     */
    private void loadToolEntryData() {
        setToolEntry();
        setToolUse();
        this.getView().updateView("entryentity_inner");
        this.getView().updateView("entryentity_outer");
        updateToolTabName(this.getView(), "entryentity_inner");
        updateToolTabName(this.getView(), "entryentity_outer");
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 协作人
        List<Long> collaborator = dataEntity.getDynamicObjectCollection("entryentity").stream()
                .map(dy -> dy.getLong(PropUtils.getIdDot("collaborator"))).collect(Collectors.toList());
        // The multi-select value is derived from the grid rather than stored on its own: every
        // collaborator id in entryentity, in row order, is pushed in as an array, e.g. rows for
        // users 11 and 12 give [11, 12].
        this.getModel().setValue("mul_collaborator", collaborator.toArray());
        // refreshDataEntityState is called on each element that was just set, so the derived
        // values count as the loaded state.
        for (DynamicObject dynamicObject : this.getModel().getDataEntity().getDynamicObjectCollection("mul_collaborator")) {
            dynamicObject.refreshDataEntityState();
        }
        // The ids as bound are kept as a JSON array string, so beforeDoOperation can pass both the
        // original and the current collaborator lists to the save operation.
        this.getPageCache().put("originalMulColl", JSONObject.toJSONString(collaborator));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate) args.getSource());
        String operateKey = formOperate.getOperateKey();
        OperateOption option = formOperate.getOption();
        // Only save is intercepted; any other operation key passes through with no option
        // variables set.
        if (StringUtils.equals(operateKey, "save")) {
            // 权限校验
            checkPermByManagerItem(getView().getParentView(), ignore -> {
                args.setCancel(true);
                this.getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin", new Object[0]),
                        MessageBoxOptions.None);
            });
            // 协作人
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // Current ids are read from the grid, not from mul_collaborator, so rows added or
            // deleted in this session are included; an empty grid serialises as [].
            List<Long> collaboratorIdList = dataEntity.getDynamicObjectCollection("entryentity").stream()
                    .map(dy -> dy.getLong(PropUtils.getIdDot("collaborator"))).collect(Collectors.toList());
            option.setVariableValue("mul_collaborator", JSONObject.toJSONString(collaboratorIdList));
            option.setVariableValue("originalMulColl", this.getPageCache().get("originalMulColl"));
            // The activity id is taken from the parent view through getActivityId and passed as a
            // string.
            option.setVariableValue("activityId", String.valueOf(getActivityId(getView().getParentView())));
            // 默认工具
            Map<String, List<Map<String, Object>>> toolEntryMap = getToolEntryMap(dataEntity);
            option.setVariableValue("toolEntryMap", SerializationUtils.serializeToBase64(toolEntryMap));
            // 状态
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // Any status other than ADDNEW, including the VIEW status set by afterLoadData, is
            // reported as modify.
            if (status.equals(OperationStatus.ADDNEW)) {
                option.setVariableValue("formstatus", "addnew");
            } else {
                option.setVariableValue("formstatus", "modify");
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // When the callback runs, the form status is switched to VIEW.
        checkActivity(getView().getParentView(), ignore -> {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        super.beforeClosed(beforeClosedEvent);
        // On close, mul_collaborator is flagged as a business change, while the two tool grids and
        // colstatus, which the plugin itself rebuilds or mirrors, are flagged as not changed.
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true), new String[]{"mul_collaborator"});
        FormCommonService commonService = new FormCommonService();
        commonService.setPropertyNotDataChanged(this.getModel(), new String[]{"entryentity_inner", "entryentity_outer", "colstatus"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The group's primary key goes back to the parent view only when the save result reports
        // success.
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
        // These two keys only start the user flows; the grid itself changes later, in
        // closedCallBack and confirmCallBack.
        if (HRStringUtils.equals(operateKey, "newcollaborator")) {
            newCollaborator();
        }
        if (HRStringUtils.equals(operateKey, "moveoutcollaborator")) {
            moveCollaborator();
        }
        // Runs after every operation, whatever its key or result, so the tool grids are refilled
        // and the use flags recomputed each time.
        loadToolEntryData();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        // getValue without an index reads the checkbox on the current row, and the result is
        // written back as "1" or "0" to colstatus on that same row.
        if ("colstatusedit".equals(name)) {
            boolean colStatusEnable = (boolean) this.getModel().getValue(name);
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("colstatus", colStatusEnable ? "1" : "0", currentRowIndex);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the picker opened by newCollaborator is handled, and a null return data is ignored.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "newcollaborator") && Objects.nonNull(returnData)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            List<Long> alrUserIdList = Arrays.stream(getEntryRow(getView(), "entryentity"))
                    .map(dy -> dy.getLong(PropUtils.getIdDot("collaborator"))).collect(Collectors.toList());
            // Users already in the grid are filtered out, so picking them again adds no duplicate
            // row; e.g. the grid holds 11, the picker returns 11 and 12, and only 12 is added.
            List<Long> newUserIds = selectedRows.stream().map(selectedRow -> ((Long) selectedRow.getPrimaryKeyValue()))
                    .filter(userId -> !alrUserIdList.contains(userId)).collect(Collectors.toList());
            DynamicObjectType objectType = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("entryentity").getDynamicObjectType();
            // New rows are first built as detached objects of the grid's row type, so the whole
            // batch goes to fillWorkInfo in one call; the fields copied below are read back from
            // these objects.
            DynamicObjectCollection newCollaborators = new DynamicObjectCollection();
            for (Long newUserId : newUserIds) {
                DynamicObject newObj = new DynamicObject(objectType);
                newObj.set("collaborator", newUserId);
                newCollaborators.add(newObj);
            }
            ((ReviewCollaboratorService) ServiceFactory.getService(ReviewCollaboratorService.class)).fillWorkInfo(newCollaborators);
            IDataModel model = this.getModel();
            // Row creation and setValue calls run between beginInit and endInit, and updateView
            // then redraws the grid; each new row starts with colstatus "0".
            model.beginInit();
            for (DynamicObject newCollaborator : newCollaborators) {
                int index = model.createNewEntryRow("entryentity");
                model.setValue("collaborator", newCollaborator.get("collaborator"), index);
                model.setValue("adminorg", newCollaborator.get("adminorg"), index);
                model.setValue("position", newCollaborator.get("position"), index);
                model.setValue("job", newCollaborator.get("job"), index);
                model.setValue("std_position", newCollaborator.get("std_position"), index);
                model.setValue("colstatus", "0", index);
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer to the confirm raised by moveCollaborator deletes rows, and the
        // selection is read again at that point.
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "moveCollaborator") &&
                messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            int[] selectRows = getSelectRows(getView(), "entryentity");
            this.getModel().deleteEntryRows("entryentity", selectRows);
        }
    }

    private void moveCollaborator() {
        // 校验行是否已经选择
        int[] selectAndGet = checkSelectAndGet(getView(), "entryentity");
        // An empty selection stops the flow here.
        if (selectAndGet.length == 0) {
            return;
        }
        DynamicObject[] selectRowDOArr = getSelectRowDO(getView(), "entryentity");
        List<Long> userIdList = Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("collaborator")))
                .collect(Collectors.toList());
        long activityId = this.getModel().getDataEntity().getLong("reviewactivity.id");
        // Removal is refused if any selected user already has business data in this activity; only
        // when none does is the confirm shown.
        boolean haveBusinessData = ((ReviewBusinessDataListService) ServiceFactory.getService(ReviewBusinessDataListService.class))
                .haveBusinessData(userIdList, activityId);
        if (haveBusinessData) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无法删除，协作人已产生业务数据。",
                            "ReviewMaintainCollaboratorPlugin_0", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        // The %s slot gets the number of selected rows, e.g. three selected rows show 3.
        this.getView().showConfirm(
                String.format(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？",
                        "ReviewMaintainCollaboratorPlugin_2", "tdc-oatr-formplugin", new Object[0]),
                        selectRowDOArr.length),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("moveCollaborator", this));
    }

    private void newCollaborator() {
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("bos_user", true);
        // The callback id newcollaborator is what closedCallBack checks for.
        CloseCallBack closeCallBack = new CloseCallBack(this, "newcollaborator");
        showListForm.setCloseCallBack(closeCallBack);
        // The current collaborators are passed in as the picker's preselected rows.
        showListForm.setSelectedRows(Arrays.stream(getEntryRow(getView(), "entryentity"))
                .map(dy -> dy.getLong(PropUtils.getIdDot("collaborator"))).toArray());
        getView().showForm(showListForm);
    }

    /**
     * 获取默认的问卷和外部工具信息
     */
    private void setToolEntry() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject reviewTool = reviewToolQueryService.getReviewToolByActivityId(dataEntity.getLong("reviewactivity.id"));
        // With no review tool for the activity, the grids are left as they are and are not
        // cleared.
        if (reviewTool == null) {
            return;
        }
        // Both grids are emptied before refilling, because this runs on every bind and after every
        // operation and would otherwise append duplicates.
        this.getModel().deleteEntryData("entryentity_inner");
        this.getModel().deleteEntryData("entryentity_outer");
        DynamicObjectCollection entryEntityInner = reviewTool.getDynamicObjectCollection("entryentity_inner");
        // Tool entities are fetched in one batch per grid and matched by the review tool's entry
        // id; the questionnaire comes from the review tool row itself.
        Map<Long, DynamicObject> innerToolEntityMap = reviewToolQueryService.getReviewInnerTool(entryEntityInner.stream()
                .map(entity -> entity.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection pageEntryInnerList = dataEntity.getDynamicObjectCollection("entryentity_inner");
        for (DynamicObject entityInner : entryEntityInner) {
            DynamicObject dynamicObject = pageEntryInnerList.addNew();
            dynamicObject.set("innertoolentity", innerToolEntityMap.get(entityInner.getLong("id")));
            dynamicObject.set("questionnaire", entityInner.get("questionnaire"));
        }
        DynamicObjectCollection entryEntityOuter = reviewTool.getDynamicObjectCollection("entryentity_outer");
        Map<Long, DynamicObject> outerToolEntityMap = reviewToolQueryService.getReviewOuterTool(entryEntityOuter.stream()
                .map(entity -> entity.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection pageEntryOuterList = dataEntity.getDynamicObjectCollection("entryentity_outer");
        for (DynamicObject entityOuter : entryEntityOuter) {
            DynamicObject dynamicObject = pageEntryOuterList.addNew();
            DynamicObject outerToolEntity = outerToolEntityMap.get(entityOuter.getLong("id"));
            dynamicObject.set("outertoolentity", outerToolEntity);
            DynamicObject outerTool = outerToolEntity.getDynamicObject("outer_tool");
            // An outer row without an outer_tool keeps only its tool entity and skips the type
            // default below.
            if (outerTool == null) {
                continue;
            }
            setToolTypeForOldToolData(outerTool);
            dynamicObject.set("outer_tool", outerTool);
        }
        // Rows were added directly to the data entity, so the model's entry cache is updated to
        // match.
        this.getModel().updateEntryCache(pageEntryInnerList);
        this.getModel().updateEntryCache(pageEntryOuterList);
    }

    private void setToolTypeForOldToolData(DynamicObject outerTool) {
        String toolType = outerTool.getString("tooltype");
        // An outer tool with an empty tooltype is given "30" on the loaded object before it is
        // shown.
        if (HRStringUtils.isEmpty(toolType)) {
            outerTool.set("tooltype", "30");
        }
    }

    /**
     * 设置是否使用
     */
    private void setToolUse() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object groupPkId = dataEntity.getPkValue();
        DynamicObjectCollection pageEntryInnerList = dataEntity.getDynamicObjectCollection("entryentity_inner");
        DynamicObjectCollection pageEntryOuterList = dataEntity.getDynamicObjectCollection("entryentity_outer");
        // A primary key of 0L marks a group that has not been saved yet, and its use flags are
        // left as created.
        if (!groupPkId.equals(0L)) {
            // The query returns tool id lists keyed by group id for the whole activity; this
            // group's list is picked out by its primary key.
            Map<Long, List<Long>> reviewToolList = reviewToolQueryService.getReviewToolOfReviewGroup(dataEntity.getLong("reviewactivity.id"));
            List<Long> toolList = reviewToolList.get((Long) groupPkId);
            // A group with no recorded tools gets every use flag set to false.
            if (CollectionUtils.isEmpty(toolList)) {
                for (DynamicObject entryInner : pageEntryInnerList) {
                    entryInner.set("innertooluse", false);
                }
                for (DynamicObject entryOuter : pageEntryOuterList) {
                    entryOuter.set("outertooluse", false);
                }
                return;
            }
            for (DynamicObject entryInner : pageEntryInnerList) {
                // A row counts as used when its tool entity id is in the group's list, e.g. the
                // list [5, 9] marks an inner row with tool 9 as used and one with tool 7 as
                // unused.
                entryInner.set("innertooluse", toolList.contains(entryInner.getLong(PropUtils.getIdDot("innertoolentity"))));
            }
            for (DynamicObject entryOuter : pageEntryOuterList) {
                entryOuter.set("outertooluse", toolList.contains(entryOuter.getLong(PropUtils.getIdDot("outertoolentity"))));
            }
        }
    }

    private Map<String, List<Map<String, Object>>> getToolEntryMap(DynamicObject dataEntity) {
        DynamicObjectCollection pageEntryInnerList = dataEntity.getDynamicObjectCollection("entryentity_inner");
        DynamicObjectCollection pageEntryOuterList = dataEntity.getDynamicObjectCollection("entryentity_outer");
        // A key is added only for a grid with at least one row, so an empty grid gives no key
        // rather than an empty list; two inner rows and no outer rows give only entryentity_inner
        // with two maps.
        Map<String, List<Map<String, Object>>> toolEntryMap = Maps.newHashMapWithExpectedSize(2);
        for (DynamicObject entryInner : pageEntryInnerList) {
            Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
            valueMap.put("innertoolentity", entryInner.getLong(PropUtils.getIdDot("innertoolentity")));
            valueMap.put("innertooluse", entryInner.getBoolean("innertooluse"));
            toolEntryMap.computeIfAbsent("entryentity_inner", k -> Lists.newArrayListWithExpectedSize(pageEntryInnerList.size())).add(valueMap);
        }
        for (DynamicObject entryOuter : pageEntryOuterList) {
            Map<String, Object> valueMap = Maps.newHashMapWithExpectedSize(2);
            valueMap.put("outertoolentity", entryOuter.getLong(PropUtils.getIdDot("outertoolentity")));
            valueMap.put("outertooluse", entryOuter.getBoolean("outertooluse"));
            toolEntryMap.computeIfAbsent("entryentity_outer", k -> Lists.newArrayListWithExpectedSize(pageEntryOuterList.size())).add(valueMap);
        }
        return toolEntryMap;
    }

}
