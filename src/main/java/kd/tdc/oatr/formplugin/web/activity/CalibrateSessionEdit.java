/*
 * Drives the calibration session edit form. It fills the talent-map drop-down according to the
 * session status, checks that the chosen map still exists before preview and save, and keeps the
 * review-object entry rows in step with each operation. Adding opens a modal picker whose close
 * callback rebuilds the entry. Removing runs twice: the first pass asks for confirmation, and the
 * confirm callback re-invokes the operation with a pop_submit flag so the second pass deletes the
 * rows. Saving passes the activity id, the surviving review-object ids and the map through the
 * operation's option, and afterDoOperation reads them back to rebuild the entry and embed the
 * header form.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewTalentMapConfigApplicationService;
import kd.tdc.oatr.bussiness.domain.calibrate.OnlineCalibrationDomainService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 校准会编辑页面插件
 */
public class CalibrateSessionEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon {

    /** 预览 */
    private static final String DO_NOTHING_PREVIEW = "donothing_preview";
    /** 添加 */
    private static final String DO_NOTHING_JOIN_OBJ = "donothing_joinobj";
    /** 移除 */
    private static final String DO_NOTHING_REMOVE_OBJ = "donothing_removeobj";

    /**
     * Each service is fetched once when the class loads and is shared by every plugin instance.
     * This one maps talent-map id strings to display names for an activity.
     */
    private static final ReviewTalentMapConfigApplicationService mapService =
        ServiceFactory.getService(ReviewTalentMapConfigApplicationService.class);

    /**
     * Used to re-read review objects by id, so that ids no longer in the database can be dropped.
     */
    private static final ReviewObjectService reviewObjectService =
            ServiceFactory.getService(ReviewObjectService.class);

    /**
     * Loads the review activity whose name, dates and description fill the embedded header.
     */
    private static final ReviewActivityQueryService activityService =
            ServiceFactory.getService(ReviewActivityQueryService.class);

    /**
     * Returns the link records between a session and its review objects; each record carries a
     * reviewobject.id.
     */
    private static final OnlineCalibrationDomainService onlineCalibrationDomainService =
            ServiceFactory.getService(OnlineCalibrationDomainService.class);

    /**单头页签容器*/
    public static final String BILLHEAD_FLEX = "billhead_flex";


    /**
     * Combo items are set before binding, so the stored talentmap value has a matching option when
     * the field renders.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setTalentFieldComboItems();
    }

    /**
     * Checks run in order: map existence for preview and save, then the permission check, then
     * per-operation option variables. A failed map check cancels but does not return, so the
     * permission check and the option setup below still run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        // 判断宫格地图是否存在，如果不存在，则不能提交
        if(DO_NOTHING_PREVIEW.equals(operateKey) || "save".equals(operateKey)){
            // On a missing map the field is cleared and the drop-down is rebuilt, so the stale id
            // can no longer be chosen.
            if(!validateTalentMapExists()){
                getView().showErrorNotification(ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请重新选择数据。", "CalibrateSessionEdit_4", "tdc-oatr-formplugin", new Object[0]));
                this.getModel().setValue("talentmap", null);
                this.setTalentFieldComboItems();
                args.setCancel(true);
            }
        }

        // Variables set on this option are read back in afterDoOperation through the same
        // operation's getOption().
        OperateOption option = operate.getOption();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Forwarded unchanged to the add and remove operations.
        String collaborationFlag = (String)formShowParameter.getCustomParam("collaboration_flag");

        // Without the oatr_calibratesession permission, every operation on this form is cancelled,
        // including save, add and remove.
        boolean hasCalibrationPerm = ReviewPermUtils.getInstance().hasPerm("oatr_calibratesession");
        if (!hasCalibrationPerm) {
            String entityName = ResManager.loadKDString("校准会", "ReviewActivityEdit_7", "tdc-oatr-formplugin");
            String noPermTip = ReviewPermUtils.getInstance().getNoPermTip(entityName, PermItemName.QUERY.getName());
            this.getView().showErrorNotification(noPermTip);
            args.setCancel(true);
            return;
        }
        // 如果点击保存操作时，提示内容指定为“修改”
        if ("save".equals(operateKey)) {
            // The true argument loads the full entity, including the entry rows read below.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection reviewObjEntry = dataEntity.getDynamicObjectCollection("entryentity");
            List<Long> reviewObjIds =  reviewObjEntry.stream().map(obj -> obj.getLong("reviewobject_id")).collect(Collectors.toList());
            DynamicObject[] dbReviewObjs = reviewObjectService.listReviewObject(reviewObjIds);
            Set<Long> dbReviewObjIds = Arrays.stream(dbReviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            // Keeps only ids still present in the database, in entry order. For example, entry ids
            // [5, 7, 9] with only 5 and 9 returned give [5, 9].
            reviewObjIds.removeIf(obj -> !dbReviewObjIds.contains(obj));
            // The form must be opened with an activityId custom parameter, because toString on a
            // missing one throws.
            option.setVariableValue("activityId", formShowParameter.getCustomParam("activityId").toString());
            // Serialised as a JSON list here and parsed back into List<Long> after a successful
            // save.
            option.setVariableValue("reviewObjIds", JsonUtils.toString(reviewObjIds));
            option.setVariableValue("talentmap", dataEntity.getString("talentmap"));

            // opName supplies the verb used in the operation's prompt text.
            option.setVariableValue("opName", ResManager.loadKDString("修改", "CalibrateSessionEdit_0", "tdc-oatr-formplugin"));
        }
        if(DO_NOTHING_JOIN_OBJ.equals(operateKey)){
            option.setVariableValue("collaboration_flag",collaborationFlag);
            // 如果点击添加操作时，提示内容指定为“添加”
            option.setVariableValue("opName", ResManager.loadKDString("添加", "CalibrateSessionEdit_1", "tdc-oatr-formplugin"));
        }
        if(DO_NOTHING_REMOVE_OBJ.equals(operateKey)){
            // Removal needs at least one selected entry row. With none, the operation is cancelled
            // before any confirmation appears.
            int[] selectRows = this.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ReviewObjectInviteSuperiorFillEvalPopPlugin_0", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
            option.setVariableValue("collaboration_flag",collaborationFlag);
            // 如果点击删除操作时，提示内容指定为“移除”
            option.setVariableValue("opName", ResManager.loadKDString("移除", "CalibrateSessionEdit_2", "tdc-oatr-formplugin"));
        }
    }

    /**
     * 验证当前选择的宫格地图是否存在
     *
     * @return true : 存在
     * false : 不存在
     */
    private boolean validateTalentMapExists() {
        // Only a session waiting to start is checked, because other statuses lock the map field.
        // Otherwise the result is true. For example, stored "123" against returned keys {"123",
        // "456"} gives true.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("calibratestatus");
        if(CalibrateSessionStatusEnum.WAIT_START.getCode().equals(status)){
            String talentMapIdStr = this.getModel().getDataEntity().getString("talentmap");

            Map<String, String> talentMapNameMap = mapService.getTalentMapName(getActivityLongId(this.getView()));
            return talentMapNameMap.containsKey(talentMapIdStr);
        }
        return true;
    }


    /**
     * 设置宫格地图下拉框选项
     *
     */
    private void setTalentFieldComboItems(){
        // When the session is not waiting to start, this offers only the already chosen map. While
        // it is waiting, it offers every map of the activity.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String calibrateStatus = dataEntity.getString("calibratestatus");
        Map<String, String> talentMapName = new HashMap<>(0);

        // 如果不是等待开始状态，则仅显示已选择的宫格地图级及其维度
        if(!HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())){

            // The single option's label joins the axis dimension names. For example, x
            // "Performance" and y "Potential" give "Performance+Potential". If either name is
            // empty, no option is added.
            String talentMapId = dataEntity.getString("talentmap");
            if (HRStringUtils.isNotEmpty(talentMapId)) {
                String xAxisDimName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("xaxisdim"));
                String yAxisDimName = HRDyObjectPropUtil.getName(dataEntity.getDynamicObject("yaxisdim"));
                if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                    String mapName = MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName);
                    talentMapName.put(talentMapId, mapName);
                }
            }
        }else{
            // 如果是等待开始状态，则显示宫格地图选项
            talentMapName = mapService.getTalentMapName(getActivityLongId(this.getView()));
        }

        ComboEdit comboEdit = this.getView().getControl("talentmap");
        List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(talentMapName.size());
        // Map ids become option values and names become labels, in the map's iteration order.
        talentMapName.forEach((mapId, name) -> comboItems.add(new ComboItem(new LocaleString(name), mapId)));
        comboEdit.setComboItems(comboItems);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        // 宫格地图变更事件
        if ("talentmap".equals(name)) {
            // The new value may be null or empty when the field is cleared; in that case the
            // existence check is skipped.
            String newValue = (String) e.getChangeSet()[0].getNewValue();

            if(HRStringUtils.isNotEmpty(newValue)){
                // 判断宫格地图是否存在
                if(!validateTalentMapExists()){
                    this.getView().showErrorNotification(ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请重新选择数据。", "CalibrateSessionEdit_4", "tdc-oatr-formplugin", new Object[0]));
                    this.getModel().setValue("talentmap", null);
                    this.setTalentFieldComboItems();
                }
            }

            // Preview visibility follows the value carried by this change event.
            this.showPreviewLabel(newValue);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(DO_NOTHING_REMOVE_OBJ.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            OperateOption operateOption = OperateOption.create();
            // 设置参数，跳过提示弹窗
            operateOption.setVariableValue("pop_submit", "1");
            this.getView().invokeOperation(DO_NOTHING_REMOVE_OBJ, operateOption);
        }
    }

    /**
     *  显示预览标签
     *
     * @param talentMapIdStr 宫格地图id
     */
    private void showPreviewLabel(String talentMapIdStr) {
        // A null or empty id hides the previewmap control; any other value shows it.
        this.getView().setVisible(StringUtils.isNotEmpty(talentMapIdStr), "previewmap");
    }


    /**
     * 新建数据后事件，设置评估活动并隐藏单头页签
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new session takes its activity from the view. The header stays hidden until a
        // successful save shows it.
        super.afterCreateNewData(e);
        // 默认评估活动值
        this.getModel().setValue("reviewactivity", getActivityId(this.getView()));

        // 默认隐藏单头页签
        this.getView().setVisible(Boolean.FALSE, BILLHEAD_FLEX);
    }


    /**
     * 加载数据后，填充已绑定的评审对象并显示单头页签
     *
     * @param e 事件对象
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loads the full entity with entries, because the entry is rebuilt from the stored link
        // records.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // 查找与此校准会绑定过的评审对象
        long id = dataEntity.getLong("id");
        DynamicObject[] onlineCalibrationObjs = onlineCalibrationDomainService.queryReviewByCalibration(id);
        // The merge function keeps the first record, so duplicate links to one review object still
        // give a single row.
        Map<Long, DynamicObject> reviewObjMap = Arrays.stream(onlineCalibrationObjs).collect(Collectors.toMap(obj ->
                obj.getLong("reviewobject.id"), Function.identity(), (k1, k2) -> k1));
        // If there are no links, the entry is left as loaded, because the helper ignores an empty
        // map.
        setEntryReviewObjectValue(reviewObjMap);

        // 校准会已经开始，不可修改宫格地图
        String status = dataEntity.getString("calibratestatus");
        // Once the session has left the waiting status, its map can no longer be changed.
        if (!CalibrateSessionStatusEnum.WAIT_START.getCode().equals(status)) {
            this.getView().setEnable(false, "talentmap");
        }

        // 显示单头页签
        showBillHead();
    }

    /**
     *  显示单头
     */
    private void showBillHead() {
        // Embeds the header form inside the billhead_flex container. It is called after load and
        // again after a successful save to refresh the shown values.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setHasRight(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(BILLHEAD_FLEX);
        // 设置页面ID
        formShowParameter.setFormId("oatr_calibratesessionhead");
        // 设置自定义参数
        formShowParameter.setCustomParam("name",dataEntity.getString("name"));
        formShowParameter.setCustomParam("number",dataEntity.getString("number"));
        formShowParameter.setCustomParam("status",dataEntity.getString("calibratestatus"));
        Long activityId = getActivityLongId(this.getView());
        // Reading fields from the result requires the activity to be found for the view's activity
        // id.
        DynamicObject reviewActivity = activityService.getReviewActivity(activityId);
        formShowParameter.setCustomParam("activityname",reviewActivity.getString("name"));
        // 活动时间（开始时间、结束时间）
        Date startDate = reviewActivity.getDate("startdate");
        Date endDate = reviewActivity.getDate("enddate");
        // Formats the activity period as the start date, " ~ ", then the end date.
        String activityTime = HRDateTimeUtils.formatDate(startDate) + " ~ "
                + HRDateTimeUtils.formatDate(endDate);
        formShowParameter.setCustomParam("activitytime",activityTime);
        formShowParameter.setCustomParam("activitydesc",reviewActivity.getString("description"));
        // 显示单据详情页面
        this.getView().showForm(formShowParameter);
    }

    /**
     * 绑定数据事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(EventObject e) {
        // In view status, the add and remove labels are hidden, so entry membership cannot be
        // changed.
        super.afterBindData(e);
        this.showPreviewLabel(this.getModel().getDataEntity().getString("talentmap"));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        if (OperationStatus.VIEW == status) {
            this.getView().setVisible(Boolean.FALSE, "joinobj_lbl","removeobj_lbl");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // The map id string is parsed as a long, so it must be numeric. The existence check in
        // beforeDoOperation has already run for this operation.
        if(DO_NOTHING_PREVIEW.equals(operateKey) && operationResult.isSuccess()){
            String talentMapStr = this.getModel().getDataEntity().getString("talentmap");
            long talentMapId = Long.parseLong(talentMapStr);
            showTalentMap(talentMapId);
        }
        //添加
        if(DO_NOTHING_JOIN_OBJ.equals(operateKey) && operationResult.isSuccess()){
            // The list form is created for multi-select and then switched to the tree-list form
            // id.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewobjectf7", true);
            showListForm.setFormId("oatr_reviewgrouptreelistf7");
            showListForm.setCustomParam("activityId", getActivityId(this.getView()));
            showListForm.setCustomParam("activityId", getActivityId(this.getView()));
            showListForm.setCustomParam("collaboration_flag", this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
            showListForm.getOpenStyle().setShowType(ShowType.Modal);
            showListForm.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_JOIN_OBJ));
            // Only the three selectable statuses are offered. checkReviewStatus applies the same
            // set again when the picker closes.
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            // 仅可选择状态为等待开始、进行中未校准、进行中已校准的评审对象
            qFilters.add(new QFilter("reviewstatus", "in", Lists.newArrayList(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode())));

            // 设置已有评审对象为选中状态
            Object[] joinedObjIds = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                    .map(obj -> obj.getLong("reviewobject.id")).toArray();
            showListForm.setSelectedRows(joinedObjIds);

            this.getView().showForm(showListForm);
        }
        //移除
        if(DO_NOTHING_REMOVE_OBJ.equals(operateKey) && operationResult.isSuccess()){
            // The same operation key serves both passes; the pop_submit variable tells them apart.
            AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
            OperateOption option = operate.getOption();

            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();

            // On the first pass, the confirmation shows the selected row count. For example, three
            // selected rows put 3 into the message.
            boolean isSubmit = option.containsVariable("pop_submit");
            if(!isSubmit){
                this.getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s条记录，移除后将不可恢复，是否继续？", "CalibrateSessionEdit_3", "tdc-oatr-formplugin"),getSelectRows().length),
                        "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(DO_NOTHING_REMOVE_OBJ, this));
            }
            else if(operationResult.isSuccess() || CollectionUtils.isEmpty(allErrorOrValidateInfo)){
                // On the second pass, the selected rows are deleted from the model only.
                // Persisting the deletion is left to a later save.
                int[] selectRows = this.getSelectRows();
                this.getModel().deleteEntryRows("entryentity",selectRows);
            }
        }

        // 保存成功后按数据库中仍存在的评审对象刷新分录，失败时按界面分录重新填充
        if ("save".equals(operateKey)) {
            // After a successful save, the entry is rebuilt from the ids carried in the option, so
            // rows whose review objects vanished are dropped.
            if(operationResult.isSuccess()){
                AbstractOperate operate = (AbstractOperate)afterDoOperationEventArgs.getSource();
                String reviewObjIdStr = operate.getOption().getVariableValue("reviewObjIds");
                // If the parsed list is empty, the helper does nothing and the entry keeps its
                // current rows.
                List<Long> reviewObjIds = JsonUtils.toObject(reviewObjIdStr, new TypeReference<List<Long>>(){});

                setEntryReviewObjectValue(reviewObjIds.toArray());

                // 显示单头页签
                getView().setVisible(Boolean.TRUE, BILLHEAD_FLEX);
                // 进行单头的值的替换
                showBillHead();
            }else {
                // After a failed save, the entry is refilled from its own rows. Duplicate
                // reviewobject_id values would make this toMap throw, since no merge function is
                // given.
                Map<Long, DynamicObject> reviewObjEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").stream()
                        .collect(Collectors.toMap(obj -> obj.getLong("reviewobject_id"), obj -> obj.getDynamicObject("reviewobject")));
                setEntryReviewObjectValue(reviewObjEntry);
            }
        }
    }

    /**
     * 打开预览宫格地图页面
     *
     * @param talentMapId 宫格地图id
     */
    private void showTalentMap(long talentMapId) {
        // Opens the preview modal, passing the session primary key, the map id and the activity id
        // as custom parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_previewtalentmap");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        formShowParameter.setCustomParam("calibrateSessionId", pkValue);
        formShowParameter.setCustomParam("mapEntryId", talentMapId);
        formShowParameter.setCustomParam("activityId", getActivityId(this.getView()));

        this.getView().showForm(formShowParameter);
    }

    /**
     * 获取选择的行
     *
     * @return 分录中选中行的索引
     */
    private int[] getSelectRows() {
        // Returns the indices of the selected rows in the entry grid. They are used for the empty
        // check, the confirmation count and the deletion.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        return entryGrid.getSelectRows();
    }

    /**
     * 添加评审对象弹窗关闭回调
     *
     * @param closedCallBackEvent 弹窗数据
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles only the add picker. Return data is null when the picker closes without a
        // selection.
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (DO_NOTHING_JOIN_OBJ.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // Each selected row's primary key is cast to Long, so the picker must return Long
                // keys.
                Long[] selReviewObjIds =  listSelectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).toArray(Long[]::new);
                // The ids are re-read and filtered by status, because objects may have been
                // deleted or changed status while the picker was open.
                DynamicObject[] existObjs = reviewObjectService.listReviewObject(Lists.newArrayList(selReviewObjIds));
                Long[] existObjIds = Arrays.stream(existObjs).filter(obj-> checkReviewStatus(obj.getString("reviewstatus"))).map(obj->obj.getLong("id")).toArray(Long[]::new);
                // An empty result leaves the entry unchanged; otherwise the entry is replaced
                // wholesale.
                if (ArrayUtils.isNotEmpty(existObjIds)) {
                    setEntryReviewObjectValue(existObjIds);
                }
            }
        }
    }

    /**
     * 检查评审状态
     * @param status 评审状态值
     * @return true - 校验通过，false - 不通过
     */
    private boolean checkReviewStatus(String status) {
        // Accepts the same three statuses the add picker's list filter allows.
        return ObjectStatusEnum.WAIT_START.getCode().equals(status)
                || ObjectStatusEnum.GOING_UNCHECK.getCode().equals(status)
                || ObjectStatusEnum.GOING_CHECK.getCode().equals(status);
    }

    /**
     * 设置评审对象的的值，使其刷新界面上的值
     *
     * @param selReviewObjIds 评审对象id集合
     */
    private void setEntryReviewObjectValue(Object[] selReviewObjIds) {
        // Replaces all entry rows with one row per id, in array order. An empty or null array
        // changes nothing. The changed flag is cleared so the refill alone does not mark the form
        // dirty.
        if (ArrayUtils.isNotEmpty(selReviewObjIds)) {
            this.getModel().deleteEntryData("entryentity");
            TableValueSetter tableValueSetter = new TableValueSetter();
            for (Object selReviewObjId : selReviewObjIds) {
                // Each addField call appends one row's value for the reviewobject field.
                tableValueSetter.addField("reviewobject", new Object[] {selReviewObjId});
            }
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 设置评审对象的的值，使其刷新界面上的值
     *
     * @param selReviewObjIds 评审对象键值对
     */
    private void setEntryReviewObjectValue(Map<Long,DynamicObject> selReviewObjIds) {
        // Like the array version, but it also fills each row's picture from the person's
        // headsculpture. A missing person gives a null picture. Rows follow the map's iteration
        // order.
        if (MapUtils.isNotEmpty(selReviewObjIds)) {
            this.getModel().deleteEntryData("entryentity");
            TableValueSetter tableValueSetter = new TableValueSetter();
            selReviewObjIds.forEach((objId,obj) ->
            {
                tableValueSetter.addField("reviewobject", new Object[] {objId});
                DynamicObject person = obj.getDynamicObject("person");
                tableValueSetter.addField("picturefield", new Object[] {person != null ? person.get("headsculpture") : null});
            });
            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("entryentity", tableValueSetter);
            this.getModel().setDataChanged(false);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before the form closes, the full entity and the reviewobject field key are passed to
        // FormBizChangeUtils.setBizChanged.
        FormBizChangeUtils.setBizChanged(this.getModel().getDataEntity(true),"reviewobject");
    }

}
