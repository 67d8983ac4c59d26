/*
 * Drives the start and finish of an online calibration session from its object list, in two steps
 * per action. The visible operations (begincalibrate, finishcalibrate) only check conditions in
 * afterDoOperation; when the checks pass, they invoke hidden "actual" operations that do the work.
 * The activity and session ids are read from the form show parameter's custom params, and
 * beforeDoOperation first confirms that both records still exist. Page-level state is shared in
 * two places: the page cache holds Base64-serialized temporary calibration edits, and custom
 * params hold pageStatus and calibrateStatus. These custom params are re-cached and followed by a
 * refresh, and showCalibrateBeginFinishButton reads the status through the services after binding
 * to decide which toolbar buttons show.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFinishFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 在线校准会-校准操作列表
 * <p>
 * 包含操作：开始校准、完成校准
 */
public class OnlineCalibrationOperateList extends HRDataBaseList {


    /**
     * Hidden finish operation invoked by doFinishCalibrate when the list has rows;
     * beforeDoOperation passes it the activity and session ids as option variables and runs the
     * finish validators.
     */
    private final static String OP_ACTUAL_FINISHCALIBRATE = "actualfinishcalibrate";

    /**
     * Visible start operation; on success its after-event only checks start conditions and then
     * invokes the hidden actual start operation.
     */
    private final static String OP_BEGINCALIBRATE = "begincalibrate";

    private final static String OP_ACTUAL_BEGINCALIBRATE = "actualbegincalibrate";

    /**
     * Visible finish operation; before it runs, any cached temporary calibration edits are
     * validated and written.
     */
    private final static String OP_FINISHCALIBRATE = "finishcalibrate";

    /**
     * Serves both as the confirm box callback id and as the option variable name, set to "1", that
     * marks a finish the user has already confirmed.
     */
    private final static String CONFIRM_FINISH_CAL = "confirmfinishcalibrate";

    /**
     * Toolbar item keys for start, finish and temporary save, toggled together by
     * showCalibrateBeginFinishButton.
     */
    private final static String TBL_BEGIN_CAL = "tblbegincal";

    private final static String TBL_FINISH_CAL = "tblfinishcal";

    private final static String TBL_TEMP_SAVE = "tbltempsave";


    /**
     * Page cache key holding a Base64-serialized Map of String to PersonCardInfo with unsaved
     * calibration edits; it is set to null once the edits are written or whole-form validation
     * fails.
     */
    private final static String CACHE_TEMP_CALIBRATION_INFO = "tempCalibrationInfo";
    /**
     * 校准会服务
     */
    private final CalibrateSessionApplicationService sessionApplicationService = ServiceFactory.getService(CalibrateSessionApplicationService.class);

    /**
     * 完成校准表单服务
     */
    private final OnlineCalibrationFinishFormService finishFormService =
            ServiceFactory.getService(OnlineCalibrationFinishFormService.class);

    /**
     * 在线校准应用服务
     */
    private final OnlineCalibrationApplicationService calibrationApplicationService =
            ServiceFactory.getService(OnlineCalibrationApplicationService.class);

    /**
     * 活动查询服务
     */
    private final ReviewActivityQueryService activityQueryService = ServiceFactory.getService(ReviewActivityQueryService.class);

    /**
     * 在线校准表单服务
     */
    private final OnlineCalibrationFormService onlineCalibrationFormService =
            ServiceFactory.getService(OnlineCalibrationFormService.class);

    /**
     * 校准会查询服务
     */
    private final CalibrateSessionQueryService calSessionQueryService = ServiceFactory.getService(CalibrateSessionQueryService.class);


    /**
     * Visibility depends on the current activity and session status fetched from the query
     * services, so it is recomputed after each data binding rather than once at load.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.showCalibrateBeginFinishButton();
    }

    /**
     * 操作前事件
     * 1.校验数据是否存在
     * 2.完成校准前校验并保存暂存的校准信息
     * 3.实际完成校准前传递活动及校准会参数并执行校验器
     *
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //判断数据是否存在
        boolean isDelete = this.validateDataIsDelete();
        // validateDataIsDelete returns true when both records still exist, despite its name. A
        // false result cancels any operation on this list, including the refresh calls this class
        // issues itself; the method has already shown the error notification.
        if (!isDelete) {
            args.setCancel(true);
            return;
        }
        if (HRStringUtils.equals(operateKey, OP_FINISHCALIBRATE)) {
            String tempCalInfoStr = this.getPageCache().get(CACHE_TEMP_CALIBRATION_INFO);
            // With no cached edits, finish proceeds straight to its after-event without saving
            // anything.
            if (HRStringUtils.isEmpty(tempCalInfoStr)) {
                return;
            }
            Map<String, PersonCardInfo> tempCalInfoMap =
                    (Map<String, PersonCardInfo>) SerializationUtils.deSerializeFromBase64(tempCalInfoStr);
            if (CollectionUtils.isEmpty(tempCalInfoMap)) {
                return;
            }
            //校准汇报表校验完成操作
            List<String> wholeMsgList = this.onlineCalibrationFormService.validateCalibrate(this);
            // A whole-form validation failure shows the messages, discards the cached edits and
            // refreshes, so those unsaved changes are lost and finish is cancelled.
            if (!CollectionUtils.isEmpty(wholeMsgList)) {
                this.onlineCalibrationFormService.showCalibrateErrorMsg(wholeMsgList,
                        ResManager.loadKDString("完成校准", "OnlineCalibrationOperateList_18", "tdc-oatr-formplugin", new Object[0]), this);
                this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
                this.getView().invokeOperation("refresh");
                args.setCancel(true);
                return;
            }
            // Per-person messages are collected before the update, but the update runs either way.
            // When messages exist, the edits are still written while finish is cancelled and the
            // cache is left in place, so the next attempt re-reads the same map.
            Map<String, String> msgOfPersonMap = this.onlineCalibrationFormService.validateCalibratePerson(tempCalInfoMap, this);
            this.onlineCalibrationFormService.updateCalibrationInfo(tempCalInfoMap, this);
            if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
                this.onlineCalibrationFormService.showValidateResult(msgOfPersonMap, this);
                args.setCancel(true);
                return;
            }
            // After a clean save, the cache is cleared and the list reloaded so the finish
            // after-event counts rows from persisted data; the operation is not cancelled, so
            // afterDoOperation follows.
            this.getPageCache().put(CACHE_TEMP_CALIBRATION_INFO, null);
            BillList list = this.getView().getControl("billlistap");
            list.refresh();
        }
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_FINISHCALIBRATE)) {
            // The actual finish operation receives both ids through option variables; if either is
            // missing, the operation is cancelled before the validators run.
            Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
            Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
            if (activityIdObj == null || sessionIdObj == null) {
                args.setCancel(true);
                return;
            }
            OperateOption option = source.getOption();
            option.setVariableValue("activityId", String.valueOf(activityIdObj));
            option.setVariableValue("calSessionId", String.valueOf(sessionIdObj));
            //校验器执行
            this.finishFormService.callValidatorBeforeDoOperation(args, operateKey, this);
        }
    }

    /**
     * 操作后事件，处理开始校准、完成校准及其实际操作的结果
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The visible operations act only on a successful result, because a failure means the
        // operation itself was rejected and no condition checks are needed.
        if (HRStringUtils.equals(operateKey, OP_BEGINCALIBRATE)) {
            //开始校准操作
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            this.doBeginCalibrate(afterDoOperationEventArgs);
        }
        // The actual operations are handled even on failure, since their handlers still rewrite
        // the calibration status param and refresh.
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_BEGINCALIBRATE)) {
            //实际校准操作
            this.doActualBeginCalibrate(operationResult);
        }
        if (HRStringUtils.equals(operateKey, OP_FINISHCALIBRATE)) {
            //完成校准操作
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            this.doFinishCalibrate(afterDoOperationEventArgs);
        }
        if (HRStringUtils.equals(operateKey, OP_ACTUAL_FINISHCALIBRATE)) {
            this.doActualFinishCalibrate(operationResult);
        }
        //设置活动信息及校准会状态
        this.onlineCalibrationFormService.setReviewActivityInfo(this);

    }

    /**
     * 窗口回调方法
     *
     * @param closedCallBackEvent 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //调用操作关闭回调校验器
        this.finishFormService.callOperateCloseCallback(closedCallBackEvent, this);
    }

    /**
     * 确认框回调
     *
     * @param messageBoxClosedEvent 回调事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, CONFIRM_FINISH_CAL)) {
            // Only a Yes result proceeds. The re-invoked finishcalibrate passes through
            // beforeDoOperation again, then reaches doFinishCalibrate with the flag "1", which
            // skips the prompt.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                OperateOption option = OperateOption.create();
                option.setVariableValue(CONFIRM_FINISH_CAL, "1");
                this.getView().invokeOperation(OP_FINISHCALIBRATE, option);
            }
        }
    }

    /**
     * 判断数据是否存在
     * activityId
     * calSessionId
     *
     */
    private boolean validateDataIsDelete() {
        // Returns true only when both custom params are present and both records are found; each
        // false path shows the same notification. A non-numeric id throws NumberFormatException
        // instead of returning false.
        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]);
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object calSessionId = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj != null && calSessionId != null) {
            DynamicObject reviewActivity = this.activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));
            if (reviewActivity == null) {
                this.getView().showErrorNotification(msg);
                return false;
            }
            DynamicObject calibrateSession =
                    this.calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
            if (calibrateSession == null) {
                this.getView().showErrorNotification(msg);
                return false;
            }

        } else {
            this.getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * 实际完成校准操作事件
     * 1.操作成功后页面置为查看状态，校准会状态置为已结束并刷新
     *
     * @param operationResult 操作结果
     */
    private void doActualFinishCalibrate(OperationResult operationResult) {

        // Only on success is the page switched to view, which makes showCalibrateBeginFinishButton
        // hide all three buttons.
        if (operationResult != null && (operationResult.isSuccess())) {
            this.getView().getFormShowParameter().setCustomParam("pageStatus", "view");
            this.getView().cacheFormShowParameter();
        }
        // The END status is written whether or not the operation succeeded; cacheFormShowParameter
        // keeps the changed params across the following refresh.
        this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.END.getCode());
        this.getView().cacheFormShowParameter();
        this.getView().invokeOperation("refresh");

    }

    /**
     * 完成校准操作事件
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    private void doFinishCalibrate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //取消校准操作返回消息
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        OperateOption option = operate.getOption();
        // A missing variable defaults to an empty string, which counts as not yet confirmed.
        String isConfirmFinishCalibrate = option.getVariableValue(CONFIRM_FINISH_CAL, "");
        // validateCalibrateFinish shows its own error notification, so a false result just ends
        // here silently.
        if (this.validateCalibrateFinish()) {
            BillList billList = this.getView().getControl("billlistap");
            // Selecting all rows is how the row count is obtained; as a side effect, every row in
            // the list is left selected.
            billList.selectAllRows();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.isEmpty()) {
                //列表中没有校准对象时，需用户确认后才直接完成校准
                if (!isConfirmFinishCalibrate.equals("1")) {
                    this.getView().showConfirm(ResManager.loadKDString("该操作不可撤销，确认要继续吗？（注意：该校准会中没有盘点对象）",
                            "OnlineCalibrationOperateList_10", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_FINISH_CAL));
                    return;
                }
                Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
                if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
                    return;
                }
                // The empty-list path finishes the session directly through the session service
                // and bypasses the hidden actual operation and its validators.
                this.sessionApplicationService.finishCalibrate(Long.parseLong(sessionIdObj.toString()));
                String msg = ResManager.loadKDString("操作成功。",
                        "OnlineCalibrationOperateList_1", "tdc-oatr-formplugin", new Object[0]);
                this.getView().showSuccessNotification(msg);
                this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.END.getCode());
                this.getView().cacheFormShowParameter();
                this.getView().invokeOperation("refresh");
                return;
            }
            // A non-empty list goes through the hidden operation, whose beforeDoOperation step
            // adds the ids and runs the validators.
            this.getView().invokeOperation(OP_ACTUAL_FINISHCALIBRATE);
        }

    }

    /**
     * 实际校准操作事件
     * 校准操作列表提交事务后，发送开启校准标识到客户端
     *
     * @param operationResult 操作结果
     */
    private void doActualBeginCalibrate(OperationResult operationResult) {
        if (operationResult != null && operationResult.isSuccess()) {
            // The client callback that starts calibration on the client side is sent only on
            // success, while the GOING status below is written in either case.
            this.getView().addClientCallBack("beginCalibrateAction");
        }
        this.getView().getFormShowParameter().setCustomParam("calibrateStatus", CalibrateSessionStatusEnum.GOING.getCode());
        this.getView().cacheFormShowParameter();
        this.getView().invokeOperation("refresh");
    }

    /**
     * 开始校准操作事件
     *
     * @param afterDoOperationEventArgs 操作后事件参数
     */
    private void doBeginCalibrate(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //取消校准操作返回消息
        afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
        //1.判断校准会状态，只有当校准会状态是“待启动”时，允许单据状态变为“进行中”。
        //2.判断活动状态，只有当活动状态是“进行中”时，校准会状态可以从“待启动”转为“进行中”。
        //3.判断用户权限，活动管理员及校准会组织者可操作开始校准。
        //4.校准会中有校准对象时，才能开始校准。
        if (this.validateCalibrateBegin()) {
            BillList billList = this.getView().getControl("billlistap");
            billList.selectAllRows();
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Unlike finish, an empty list blocks starting outright and offers no confirmation.
            if (selectedRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("校准会中有校准对象时，才能开始校准。",
                        "OnlineCalibrationOperateList_11", "tdc-oatr-formplugin", new Object[0]));
                return;
            }
            this.getView().invokeOperation(OP_ACTUAL_BEGINCALIBRATE);
        }
    }

    /**
     * 根据页面状态、盘点活动状态、校准会状态控制开始校准、完成校准、暂存三个按钮是否显示
     */
    private void showCalibrateBeginFinishButton() {
        // All three buttons are made visible first and then hidden by the cases below. A status
        // that matches none of the cases, or missing or deleted data, leaves all three visible.
        this.getView().setVisible(Boolean.TRUE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object calSessionId = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]);
        if (activityIdObj == null || calSessionId == null) {
            this.getView().showErrorNotification(msg);
            return;
        }
        DynamicObject reviewActivity = this.activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));

        DynamicObject calibrateSession =
                this.calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
        if (reviewActivity == null || calibrateSession == null) {
            this.getView().showErrorNotification(msg);
            return;
        }
        String activityStatus = reviewActivity.getString("activitystatus");
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // An empty status on either record hides every button, since no case can be judged.
        if (HRStringUtils.isEmpty(activityStatus) || HRStringUtils.isEmpty(calibrateStatus)) {
            this.getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            return;
        }
        String pageStatus = (String) this.getView().getFormShowParameter().getCustomParam("pageStatus");
        // Either condition hides everything. For example, pageStatus "view" after a successful
        // actual finish hides the buttons even while the activity is still in progress.
        if (HRStringUtils.equals(pageStatus, "view") || !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
            //查看状态或盘点活动状态不为进行中
            this.getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            return;
        } else {
            //盘点活动状态为进行中
            if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
                this.getView().setVisible(Boolean.FALSE, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            }
            if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())) {
                this.getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL);
            }
            if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
                this.getView().setVisible(Boolean.FALSE, TBL_BEGIN_CAL, TBL_FINISH_CAL, TBL_TEMP_SAVE);
            }
        }

    }

    /**
     * 校验开始校准条件是否满足
     *
     * @return 是否能开始校准
     */
    private boolean validateCalibrateBegin() {
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");

        // Each missing id is reported with the data-missing notification, unlike the finish check,
        // which returns false silently.
        if (activityIdObj == null) {
            String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                    "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return false;
        }

        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                    "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return false;
        }

        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        // The collaboration flag is passed through as read and may be null when the form was
        // opened without it.
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Starting requires the session to be in WAIT_START. The service returns error keys rather
        // than text, and these are mapped to messages by showBeginCalibrateErrorMsg.
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.WAIT_START.getCode());
        List<String> errorMsg = this.calibrationApplicationService.validateCalibrateCondition(activityId, sessionId, collaborationFlag, requireCalibrateStatus);
        this.showBeginCalibrateErrorMsg(errorMsg);
        // Any returned key blocks the start, even one the message mapper does not recognise.
        return errorMsg.isEmpty();
    }

    /**
     * 校验完成校准条件是否满足
     *
     * @return 是否能完成校准
     */
    private boolean validateCalibrateFinish() {
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        // Missing ids return false without a notification.
        if (activityIdObj == null) {
            return false;
        }
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj == null) {
            return false;
        }
        long sessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Finishing requires the session to be in GOING; otherwise the same service and key list
        // are used as for starting.
        List<String> requireCalibrateStatus = Collections.singletonList(CalibrateSessionStatusEnum.GOING.getCode());
        List<String> errorMsg = this.calibrationApplicationService.validateCalibrateCondition(activityId, sessionId, collaborationFlag, requireCalibrateStatus);
        this.showFinishCalibrateErrorMsg(errorMsg);
        return errorMsg.isEmpty();
    }

    /**
     * 提示开始校准报错信息
     *
     * @param errorMsg 报错信息
     */
    private void showBeginCalibrateErrorMsg(List<String> errorMsg) {
        // Only one notification is shown, picked by fixed priority: missing data, organizer,
        // activity status, talent map, then calibrate status. For example, keys organizerError and
        // calibrateStatusError show only the organizer message.
        if (errorMsg.isEmpty()) {
            return;
        }
        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                    "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("organizerError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作开始校准。",
                    "OnlineCalibrationOperateList_4", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("activityStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能开始校准。",
                    "OnlineCalibrationOperateList_5", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("talentMapError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("宫格地图已不存在，可能被其他人删除了，请在校准会中重新选择数据。",
                    "OnlineCalibrationOperateList_8", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("calibrateStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准会状态是“待启动”，才能开始校准。",
                    "OnlineCalibrationOperateList_2", "tdc-oatr-formplugin", new Object[0]));
        }

    }

    /**
     * 提示完成校准报错信息
     *
     * @param errorMsg 报错信息
     */
    private void showFinishCalibrateErrorMsg(List<String> errorMsg) {
        // Same priority as the start messages, with the finish wording.
        if (errorMsg.isEmpty()) {
            return;
        }
        // There is no talentMapError case here, so a list holding only that key fails the finish
        // check without any notification.
        if (errorMsg.contains("sessionEmptyError") || errorMsg.contains("activityEmptyError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
                    "OnlineCalibrationOperateList_7", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("organizerError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("只有活动管理员及校准会组织者可操作完成校准。",
                    "OnlineCalibrationOperateList_14", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("activityStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能完成校准。",
                    "OnlineCalibrationOperateList_6", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        if (errorMsg.contains("calibrateStatusError")) {
            this.getView().showErrorNotification(ResManager.loadKDString("校准会状态是“进行中”，才能完成校准。",
                    "OnlineCalibrationOperateList_3", "tdc-oatr-formplugin", new Object[0]));
        }

    }
}
