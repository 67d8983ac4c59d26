/*
 * Hosts one online calibration session and embeds its calibration list. Before binding, it tries a
 * mutex on the session for the calibrate operation. If it gets the lock, the page goes into edit
 * mode and the lock is registered for automatic release. If not, it shows the returned message and
 * falls back to view mode. After binding, it opens the list inside a container and passes the
 * session id, page status, calibration status and talent map key. For running or ended sessions it
 * also passes a column caption. Closing or releasing the page releases the lock, and closing also
 * returns this page's id to the parent.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.CalibrateSessionQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 在线校准详情
 */
public class OnlineCalibrationDetailPlugin extends HRDynamicFormBasePlugin{

    private final CalibrateSessionQueryService calSessionQueryService =
            ServiceFactory.getService(CalibrateSessionQueryService.class);

    private static final String OP_CALIBRATE = "calibrate";

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // With no parameters, or with no session id, no lock is attempted and the page keeps its
        // default status.
        if (customParams.isEmpty()) {
            return;
        }

        final Object calSessionId = customParams.get("calSessionId");
        if (calSessionId == null) {
            return;
        }

        // 加锁
        final MutexLockInfo lockInfo = new MutexLockInfo();
        lockInfo.setEntityNumber("oatr_onlinecaldetail");
        lockInfo.setDataObjId(calSessionId.toString());
        lockInfo.setOperationKey(OP_CALIBRATE);
        lockInfo.setStrict(false);
        StringBuilder msg = new StringBuilder();
        // MutexHelper fills msg, and that text is shown to the user when the lock is refused.
        boolean require = MutexHelper.require(this.getView(), lockInfo, msg);

        if (!require) {
            // 加锁失败，不支持编辑
            this.getView().showMessage(msg.toString());
            this.getView().setStatus(OperationStatus.VIEW);
        } else {
            // Registers the acquired lock for automatic release, keyed by the same object id,
            // entity number and operation key.
            AutoReleaseLock.create().register(lockInfo.getDataObjId(), lockInfo.getEntityNumber(), lockInfo.getOperationKey());
            this.getView().setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 加载在线校准列表界面
        this.loadOnlineCalibrationListView();
    }

    /**
     * 加载校准列表界面
     */
    private void loadOnlineCalibrationListView(){
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_onlinecalibration",
                true, 0, false);
        showListForm.getOpenStyle().setShowType(ShowType.InContainer);
        showListForm.getOpenStyle().setTargetKey("onlinecalibrationflex");
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // These returns come before showForm, so no list appears without parameters or without a
        // session id. Otherwise the same parameter map is filled in place and handed to the list.
        if (customParams.isEmpty()) {
            return;
        }

        // The status is read from the show parameter, not from the view. VIEW maps to "view" and
        // every other status maps to "edit".
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            customParams.put("pageStatus", "view");
        } else {
            customParams.put("pageStatus", "edit");
        }

        final Object calSessionId = customParams.get("calSessionId");
        if (calSessionId == null) {
            return;
        }
        final DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
        // 放入 校准状态
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        // 放入人才九宫格
        String talentMapKey = calibrateSession.getString("talentmap");
        customParams.put("calibrateStatus", calibrateStatus);
        customParams.put("talentMapKey", talentMapKey);
        // The before-calibration column caption is supplied only for GOING or END sessions. For
        // example, dimensions named Performance and Potential give "Performance+Potential"
        // followed by the localized suffix.
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())
                || HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
            // 放入 校准开始前列名
            String xDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("xaxisdim"));
            String yDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("yaxisdim"));
            String loadKDString = ResManager.loadKDString("{0}+{1}落位","ReviewOnlineCalibrationList_0",
                    "tdc-oatr-formplugin");
            String columnName = MessageFormat.format(loadKDString, xDimName, yDimName);
            customParams.put("calibrateBeforeColumName", columnName);
        }
        showListForm.setCustomParams(customParams);
        //在线校准名字
        showListForm.setCaption(calibrateSession.getString("name"));
        this.getView().showForm(showListForm);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // 解锁
        MutexHelper.release(this.getView());

        // Returns this page's id to the parent as the close result, after the lock has been
        // released.
        this.getView().returnDataToParent(this.getView().getPageId());
    }

    @Override
    public void pageRelease(EventObject e) {
        // The lock is released here as well, so a page release also frees it, not only a close.
        super.pageRelease(e);
        // 解锁
        MutexHelper.release(this.getView());
    }
}
