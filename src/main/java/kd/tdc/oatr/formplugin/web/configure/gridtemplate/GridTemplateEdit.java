/*
 * Edit-form plugin that links a custom grid-configuration control with the form model. After
 * binding, it sends the control a loadData payload. That payload holds either the JSON already
 * stored in gridconfig_tag or, for a new record, a default 3x3 grid. Save and submit run in two
 * passes. The first pass is cancelled, its operation key is parked in the page cache and the
 * control is asked to return its data. The control's submitGridTemplateData event then writes that
 * JSON into gridconfig_tag and re-invokes the operation with isConfirmSave set to 1, which lets it
 * through. Each payload carries pageStatus "view" or "edit", worked out from the control's lock
 * expression and the bill status.
 */
package kd.tdc.oatr.formplugin.web.configure.gridtemplate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.tdcs.bussiness.ServiceFactory;
import kd.tdc.tdcs.bussiness.formservice.FormCommonService;

public class GridTemplateEdit extends HRDataBaseEdit {

    // 控件标识
    private final static String CONTROL_GRIDCONFIGCTL = "gridconfigctl";
    // 自定义事件定义
    private final static String CUSTOM_EVENT_LOAD_DATA = "loadData";
    private final static String CUSTOM_EVENT_STATUS_INIT = "init";
    /**
     * The same event name is sent to the control to request its data and is matched in customEvent
     * when the control answers.
     */
    private final static String CUSTOM_EVENT_SUBMIT_DATA = "submitGridTemplateData";
    private final static String CUSTOM_EVENT_STATUS_UPDATE = "update";

    // 操作参数
    private final static String OP_OPTION_IS_CONFIRM_SAVE = "isConfirmSave";

    // 当前操作
    private final static String CACHE_CURRENT_OP_KEY = "currentOpKey";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 数据到达后，初始化格子数据到表格
        initGridData();
        // 初始化完成后，设置未更新过数据
        getModel().setDataChanged(false);
    }

    // 保存和提交操作前，处理格子配置保存
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs after super because saveAndSubmitOpBefore may cancel the operation.
        saveAndSubmitOpBefore(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作成功后，刷新页面
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            // 未成功，不处理
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only a successful operation other than save, such as submit, leads to a page refresh.
        if (HRStringUtils.equals(operateKey, "save")) {
            // 保存操作不刷新
            return;
        }
        // 操作成功后，刷新页面
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 去除updatetime字段的数据变更避免关闭提示
        FormCommonService commonService = (FormCommonService)ServiceFactory.getService(FormCommonService.class);
        // saveAndSubmitOpBefore writes updatetime on every intercepted save or submit, so that
        // write alone must not count as unsaved data when the form closes.
        commonService.setPropertyNotDataChanged(this.getModel(), new String[]{"updatetime"});
    }

    // 保存和提交操作前，处理格子配置保存
    private void saveAndSubmitOpBefore(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        OperateOption option = operate.getOption();
        // A missing option falls back to "0", which marks the first pass; customEvent sets "1"
        // when it replays the operation.
        String isConfirmSave = option.getVariableValue(OP_OPTION_IS_CONFIRM_SAVE, "0");
        List<String> opKeyList = Lists.newArrayList();
        opKeyList.add("save");
        opKeyList.add("submit");
        // Every other operation key passes through untouched.
        if (!opKeyList.contains(operateKey)) {
            return;
        }
        if (!HRStringUtils.equals(isConfirmSave, "0")) {
            return;
        }
        // The first pass is cancelled; the real save or submit runs later from customEvent once
        // the control has returned its data.
        args.setCancel(true);
        // The control's answer arrives as a separate event, so the key of save or submit to replay
        // is kept here.
        this.getPageCache().put(CACHE_CURRENT_OP_KEY, operateKey);
        CustomControl gridControl = this.getControl(CONTROL_GRIDCONFIGCTL);
        Map<String, Object> mapData = getCustomEventParams(
                CUSTOM_EVENT_SUBMIT_DATA, CUSTOM_EVENT_STATUS_UPDATE);
        gridControl.setData(mapData);
        // Stamps updatetime on each intercepted save or submit; beforeClosed later clears its
        // changed flag.
        getModel().setValue("updatetime", new Date());
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();
        if (eventName.equals(CUSTOM_EVENT_SUBMIT_DATA)) {
            String opKey = this.getPageCache().get(CACHE_CURRENT_OP_KEY);
            // An event with no cached key, meaning one not started by saveAndSubmitOpBefore, is
            // ignored.
            if (HRStringUtils.isEmpty(opKey)) {
                return;
            }
            // The key is removed before replaying, so a repeated event cannot run the operation a
            // second time.
            this.getPageCache().remove(CACHE_CURRENT_OP_KEY);
            String data = eventArgs.getEventArgs();
            this.getModel().setValue("gridconfig_tag", data);
            OperateOption operateOption = OperateOption.create();
            // With "1", saveAndSubmitOpBefore returns early, so the replayed operation proceeds
            // instead of being cancelled again.
            operateOption.setVariableValue(OP_OPTION_IS_CONFIRM_SAVE, "1");
            this.getView().invokeOperation(opKey, operateOption);
        }
    }

    private void initGridData() {
        CustomControl gridControl = this.getView().getControl(CONTROL_GRIDCONFIGCTL);
        Map<String, Object> mapData = getCustomEventParams(
                CUSTOM_EVENT_LOAD_DATA, CUSTOM_EVENT_STATUS_INIT);
        String gridConfig = (String)this.getModel().getValue("gridconfig_tag");
        // Stored JSON is turned back into GridConfigInfo; with none stored, defaults are built
        // only for a new record.
        if (!HRStringUtils.isEmpty(gridConfig)) {
            // 历史数据处理
            GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridConfig, GridConfigInfo.class);
            mapData.put("data", gridConfigInfo);
        } else {
            buildNewGridData(mapData);
        }
        gridControl.setData(mapData);
    }

    // 处理新增情况下的格子配置
    private void buildNewGridData(Map<String, Object> mapData) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // An existing record with an empty configuration gets a payload with no "data" key.
        if (!status.equals(OperationStatus.ADDNEW)) {
            return;
        }
        // The 3x3 grid gives 9 blocks, numbered 1 to 9 row by row.
        int xAS = 3;
        int yAS = 3;
        GridConfigInfo configInfo = new GridConfigInfo();
        configInfo.setColorScheme("#276FF5");
        configInfo.setxAxisScales(xAS);
        configInfo.setyAxisScales(yAS);
        List<GridBlockInfo> gridBlockList = Lists.newArrayList();
        int num = 0;
        for (int i = 0; i < xAS; i++) {
            for (int j = 0; j < yAS; j++) {
                num++;
                GridBlockInfo blockInfo = new GridBlockInfo();
                blockInfo.setNumber(String.valueOf(num));
                GridTextInfo nameInfo = new GridTextInfo();
                String defaultName = ResManager.loadKDString("{0}号格子", "GridTemplateEdit_0", "tdc-oatr-formplugin",
                        num);
                nameInfo.setText(defaultName);
                nameInfo.setFontColor("#212121");
                blockInfo.setName(nameInfo);
                GridTextInfo descInfo = new GridTextInfo();
                descInfo.setText("");
                descInfo.setFontColor("#999999");
                blockInfo.setDesc(descInfo);
                // Background alpha is 0.1 + 0.02 × (num − 1): block 1 gives 0.1, block 5 gives
                // 0.18 and block 9 gives 0.26, producing "rgba(39,111,245, 0.26)".
                BigDecimal diaValue = BigDecimal.valueOf(0.1).add(BigDecimal.valueOf(0.02).multiply(BigDecimal.valueOf(num - 1)));
                blockInfo.setBackColor("rgba(39,111,245, " + diaValue.doubleValue() + ")");
                gridBlockList.add(blockInfo);
            }
        }
        configInfo.setGridBlocks(gridBlockList);
        mapData.put("data", configInfo);
        // After the loops num equals the block count, 9.
        this.getModel().setValue("gridnum", num);
    }

    // 获取自定义控件参数
    private Map<String, Object> getCustomEventParams(String eventName, String eventStatus) {
        Map<String, Object> mapData = Maps.newHashMap();
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", eventStatus);
        // The current time in milliseconds makes each payload differ from the previous one.
        mapData.put("times", System.currentTimeMillis());
        mapData.put("pageStatus", "edit");
        // pageStatus stays "edit" unless the lock expression covers the current bill status.
        if (!isEditable()) {
            mapData.put("pageStatus", "view");
        }
        return mapData;
    }

    // 判断页面能否编辑
    private boolean isEditable() {
        CustomControl gridControl = this.getView().getControl(CONTROL_GRIDCONFIGCTL);
        String lock = gridControl.getLock();
        int statusValue = getBillStatusValue();
        // The lock expression comes from the grid control and the status from the form's show
        // parameter.
        return !isLock(statusValue, lock);
    }

    private int getBillStatusValue() {
        BaseShowParameter formShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
        return formShowParameter.getBillStatus().getValue();
    }

    /**
     * bill status should lock.
     * 
     * @param status bill from ShowParameter
     * @param lock expression. like "new","new,edit","new,edit,view"
     * @return true if the lock expression covers the given status
     */
    boolean isLock(int status, String lock) {
        // An empty or null lock never locks.
        if (HRStringUtils.isEmpty(lock)) {
            return false;
        }
        // A plain substring match against the current status: for example, status EDIT with lock
        // "new,edit" returns true, so the page shows as "view".
        return (BillOperationStatus.ADDNEW.getValue() == status && lock.contains("new"))
                || (BillOperationStatus.EDIT.getValue() == status && lock.contains("edit"))
                || (BillOperationStatus.VIEW.getValue() == status && lock.contains("view"))
                || (BillOperationStatus.SUBMIT.getValue() == status && lock.contains("submit"))
                || (BillOperationStatus.AUDIT.getValue() == status && lock.contains("audit"));
    }

}
