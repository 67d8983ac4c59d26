/*
 * Switches a list page between a card display and a list display, keeping the active view in the
 * page cache under the key currentView. On the first data binding it selects the card view, hides
 * the billlistap list and loads review activity information. A front-end "updateMenu" event starts
 * the changetab operation and passes the chosen view in the operation option. afterDoOperation
 * reads that option back to show or hide the list. For the list view it queues a "refresh" client
 * callback, which clientCallBack handles by reloading the list.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.activity.OnlineCalibrationFormService;

/**
 * <p>@Description: 评估活动集合-视图-线上校准(会议场次-列表)-TAB页切换</p>
 */
public class OnlineCalibrationViewPlugin extends HRDataBaseList {

    /**
     * Fetched once per plugin instance from ServiceFactory and used only during the first bind to
     * fill in review activity information.
     */
    private final OnlineCalibrationFormService onlineCalibrationFormService = (OnlineCalibrationFormService) ServiceFactory.getService(OnlineCalibrationFormService.class);

    private static final String VIEW_LISTVIEW = "listview";
    private static final String VIEW_CARDVIEW = "cardview";
    private static final String OPTION_VIEW_KEY = "viewKey";
    private static final String OP_CHANGE_TAB = "changetab";

    /**
     * TAB页切换标识。避免重复赋值
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // afterBindData can run again on the same page, so this cache flag stops the card-view
        // default from being applied a second time, which would otherwise hide a list the user had
        // switched to.
        String isInitView = getPageCache().get("isInitView");
        if (HRStringUtils.equals(isInitView, "1")) {
            return;
        }
        // 默认一次时，处于卡片视图
        getPageCache().put("currentView", VIEW_CARDVIEW);
        getView().setVisible(Boolean.FALSE, "billlistap");

        // 设置评估活动信息
        onlineCalibrationFormService.setReviewActivityInfo(this);

        // The flag is set only after setup has finished, so if setReviewActivityInfo throws, a
        // later bind runs the setup again.
        getPageCache().put("isInitView", "1");
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();
        String eventArgString = eventArgs.getEventArgs();
        if (HRStringUtils.equals(eventName, "updateMenu")) {
            // 卡片与列表之间切换
            Map<String, String> updateMenuMap = (Map)SerializationUtils.fromJsonString(eventArgString, Map.class);
            String menuKey = updateMenuMap.get("menu");
            OperateOption option = OperateOption.create();
            if (HRStringUtils.equals(menuKey, "list")) {
                option.setVariableValue(OPTION_VIEW_KEY, VIEW_LISTVIEW);
                // The cache records the requested view as soon as the menu event arrives, whatever
                // the result of the operation that follows.
                getPageCache().put("currentView", VIEW_LISTVIEW);
            } else {
                option.setVariableValue(OPTION_VIEW_KEY, VIEW_CARDVIEW);
                getPageCache().put("currentView", VIEW_CARDVIEW);
            }
            // The option travels with the operation and is read back in afterDoOperation through
            // the FormOperate source, so that method knows which view was requested.
            this.getView().invokeOperation(OP_CHANGE_TAB, option);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent event) {
        super.clientCallBack(event);
        String name = event.getName();
        // "refresh" is queued by afterDoOperation after the list is made visible, so the reload
        // happens on a later client round trip.
        if (HRStringUtils.equals(name, "refresh")) {
            BillList billList = getView().getControl("billlistap");
            billList.refresh();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals(operateKey, OP_CHANGE_TAB)) {
            // A missing or unsuccessful result leaves the list's visibility unchanged.
            if (operationResult == null || !operationResult.isSuccess()) {
                return;
            }
            FormOperate source = (FormOperate)afterDoOperationEventArgs.getSource();
            OperateOption option = source.getOption();
            // Defaults to an empty string, which matches neither branch below, so an option
            // without a view key changes nothing.
            String viewKey = option.getVariableValue(OPTION_VIEW_KEY, "");
            if (HRStringUtils.equals(viewKey, VIEW_CARDVIEW)) {
                // 卡片列表
                getView().setVisible(Boolean.FALSE, "billlistap");
                // In the card view the list is hidden but is still reloaded straight away rather
                // than through a client callback.
                BillList billList = getView().getControl("billlistap");
                // 切换至卡片视图时，手动刷新列表
                billList.refresh();
                return;
            }
            if (HRStringUtils.equals(viewKey, VIEW_LISTVIEW)) {
                // 列表
                getView().setVisible(Boolean.TRUE, "billlistap");
                // In the list view the reload is deferred to clientCallBack instead of being
                // called here.
                getView().addClientCallBack("refresh");
            }
        }
    }
}
