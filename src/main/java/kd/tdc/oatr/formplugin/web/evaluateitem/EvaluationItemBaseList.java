/*
 * List plugin that creates evaluation items from capacity items. After a successful
 * ref_capacityitem operation, it opens a multi-select list of enabled hbss_capacityitem records
 * with a close callback. When that list closes, each selected row becomes a new
 * oatr_evaluationitem object. All of them are saved in one batch, followed by a notification and a
 * list refresh.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class EvaluationItemBaseList extends HRDataBaseList {

    private static final String REF_CAPACITY_ITEM_ACTION = "action_ref_capacityitem";
    private static final String PAGE_CAPACITY_ITEM = "hbss_capacityitem";
    private static final String PAGE_EVALUATION_ITEM = "oatr_evaluationitem";
    private static final String KEY_REF_CAPACITY_ITEM = "ref_capacityitem";
    private static final String KEY_CAPACITY_ITEM = "capacityitem";

    /**
     * Shared helper for oatr_evaluationitem, used to create empty objects and to supply the entity
     * name for id generation.
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper(PAGE_EVALUATION_ITEM);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // The picker opens only after the reference operation itself succeeds; records are created
        // later in closedCallBack.
        if (HRStringUtils.equals(operateKey, KEY_REF_CAPACITY_ITEM) && operationResult.isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(PAGE_CAPACITY_ITEM, true);
            // 过滤启用项
            ListFilterParameter filterParameter = new ListFilterParameter();
            // The "enable" filter at "1" limits the picker to enabled capacity items.
            filterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
            listShowParameter.setListFilterParameter(filterParameter);
            // The action id ties the returned selection back to this plugin; closedCallBack
            // matches on it.
            CloseCallBack closeCallBack = new CloseCallBack(this, REF_CAPACITY_ITEM_ACTION);
            listShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, REF_CAPACITY_ITEM_ACTION)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // A cancelled or empty selection creates nothing.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // 根据勾选的能力素质项，生成评估项并保存
            refCapacityItem(returnData);
        }
    }

    private void refCapacityItem(ListSelectedRowCollection returnData) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(returnData.size());
        // 获取编码规则
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(PAGE_EVALUATION_ITEM,
                REPOSITORY.generateEmptyDynamicObject(), null);
        // Without a code rule for evaluation items, the method stops with an error before any ids
        // are generated or anything is saved.
        if (codeRule == null) {
            getView().showErrorNotification(ResManager.loadKDString("未设置评估项编码规则，请联系系统管理员。",
                    "EvaluationItemBaseList_1", "tdc-oatr-formplugin", new Object[0]));
            return;
        }
        // One id is generated per selected row in a single call; idArr[i] belongs to row i.
        long[] idArr = ORM.create().genLongIds(REPOSITORY.getEntityName(), returnData.size());
        Date now = new Date();
        long orgId = RequestContext.get().getOrgId();
        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        // The current request's org is loaded once for all rows; if it is not found, the org
        // fields are left unset on every item.
        DynamicObject adminOrg = bosOrgHelper.queryOne(orgId);
        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow row = returnData.get(i);
            DynamicObject dynamicObject = REPOSITORY.generateEmptyDynamicObject();
            dynamicObjectList.add(dynamicObject);
            dynamicObject.set("id", idArr[i]);
            // 名称
            dynamicObject.set("name", row.getName());
            // 能力素质项
            dynamicObject.set(KEY_CAPACITY_ITEM, row.getPrimaryKeyValue());
            // 生效日期
            dynamicObject.set("bsed", now);
            // 控制策略
            dynamicObject.set("ctrlstrategy", "5");
            // 管理组织、使用组织、创建组织
            if (adminOrg != null) {
                dynamicObject.set("createorg", adminOrg);
                dynamicObject.set("useorg", adminOrg);
                dynamicObject.set("org", adminOrg);
                dynamicObject.set("srccreateorg", adminOrg);
            }
            // 版本来源
            dynamicObject.set("versionsource", "1");
        }
        // Every new item goes through one save call, and the combined result goes to showTips.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", PAGE_EVALUATION_ITEM,
                dynamicObjectList.toArray(new DynamicObject[0]), OperateOption.create());
        showTips(operationResult);
    }

    private void showTips(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            getView()
                    .showSuccessNotification(ResManager.loadKDString("引用能力素质项成功。", "EvaluationItemBaseList_0", "tdc-oatr-formplugin", new Object[0]));
        } else {
            getView().showOperationResult(operationResult);
        }
        // The list is refreshed whether or not the save succeeded, so it shows whatever was
        // stored.
        getView().invokeOperation("refresh");
    }

}
