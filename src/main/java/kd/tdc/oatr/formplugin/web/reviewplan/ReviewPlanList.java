/*
 * Review plan list behaviour: it lists plans newest-modified first and routes the start, end and
 * stop operations to three batch form services. Each operation passes through three stages:
 * validation before it runs, a refresh after it runs, and handling of the data returned when a
 * dialog closes. The three service instances are the only shared state, and each call passes this
 * plugin so the service can act on the list view. Clicking a plan's hyperlink opens finished or
 * stopped plans read-only in a new tab.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchEndFormService;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStartFormService;
import kd.tdc.oatr.bussiness.batchconfirm.ReviewPlanBatchStopFormService;
import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * @Description 考核计划列表
 */
public class ReviewPlanList extends HRCoreBaseList {

    /**
     * Each service is fetched from the factory once per plugin instance and handles exactly one
     * operation key.
     */
    private ReviewPlanBatchStartFormService startFormService =
            (ReviewPlanBatchStartFormService) ServiceFactory.getService(ReviewPlanBatchStartFormService.class);
    private ReviewPlanBatchEndFormService endFormService =
            (ReviewPlanBatchEndFormService) ServiceFactory.getService(ReviewPlanBatchEndFormService.class);
    private ReviewPlanBatchStopFormService stopFormService =
            (ReviewPlanBatchStopFormService) ServiceFactory.getService(ReviewPlanBatchStopFormService.class);
    private static final String PRO_CREATEORG = "createOrg";

    /**
     * 重写setFilter,用于设置默认排序
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // This runs after the parent's filter setup, so a plan edited later is listed above one
        // edited earlier.
        setFilterEvent.setOrderBy("modifytime desc");//按修改时间排序
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to FormOperate so both its key and its option variables can be
        // reached.
        FormOperate operate = (FormOperate)args.getSource();
        // The key selects the localized label, and only start, end and stop get one; afterwards
        // every operation reaches all three validator calls, each told the key it is responsible
        // for.
        String operateKey = operate.getOperateKey();
        //设置操作名称
        if (HRStringUtils.equals("start", operateKey)) {
            String opName = ResManager.loadKDString("启动", "ReviewPlanList_0", "tdc-oatr-formplugin");
            // The label is stored as the option variable "opName", so later handling of this same
            // operation can read the human-readable name.
            operate.getOption().setVariableValue("opName", opName);
        }
        if (HRStringUtils.equals("end", operateKey)) {
            String opName = ResManager.loadKDString("完成", "ReviewPlanList_1", "tdc-oatr-formplugin");
            operate.getOption().setVariableValue("opName", opName);
        }
        if (HRStringUtils.equals("stop", operateKey)) {
            String opName = ResManager.loadKDString("终止", "ReviewPlanList_2", "tdc-oatr-formplugin");
            operate.getOption().setVariableValue("opName", opName);
        }

        // 调用批量启动表单校验服务
        startFormService.callValidatorBeforeDoOperation(args, "start", this);
        // 调用批量完成表单校验服务
        endFormService.callValidatorBeforeDoOperation(args, "end", this);
        // 调用批量终止表单校验服务
        stopFormService.callValidatorBeforeDoOperation(args, "stop", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The keys are distinct, so at most one service refreshes the view for a given operation.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 启动操作
        if (operateKey.equals("start")) {
            startFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        // 完成操作
        if (operateKey.equals("end")) {
            endFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
        // 终止操作
        if (operateKey.equals("stop")) {
            stopFormService.refreshAfterDoOperation(afterDoOperationEventArgs,this);
        }
    }

    /**
     * 重写父类closedCallBack事件,用于做弹框后动态更新状态
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null return means the dialog closed without data, and then no status update is
        // attempted.
        Object returnData = closedCallBackEvent.getReturnData();

        // 执行动态更新状态
        if (returnData != null) {
            // The action id set when the dialog was opened tells which operation's service should
            // apply the returned data.
            String actionId = closedCallBackEvent.getActionId();
            // 启动操作
            if (actionId.equals("start")) {
                startFormService.doOperationClosedCallBack(returnData,"start",this);
            }

            // 完成操作
            if (actionId.equals("end")) {
                endFormService.doOperationClosedCallBack(returnData,"end",this);
            }

            // 终止操作
            if (actionId.equals("stop")) {
                stopFormService.doOperationClosedCallBack(returnData,"stop",this);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        ListSelectedRow row = hyperLinkClickEvent.getCurrentRow();
        Object pk = row.getPrimaryKeyValue();
        // The clicked row only supplies the primary key, so the full plan is loaded again to read
        // its status.
        HRBaseServiceHelper hrBaseServiceHelper=new HRBaseServiceHelper("oatr_reviewplans");
        DynamicObject dynamicObject=hrBaseServiceHelper.queryOne(pk);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pk);
        // The view's page id is suffixed with the key; for example page "p1" and key 100 give
        // "p1100", so each plan gets its own page.
        parameter.setPageId(this.getView().getPageId()+pk);
        String planStatus=dynamicObject.getString("planstatus");
        // 已完成或已终止的计划以查看状态打开
        if(PlanStatusEnum.END.getCode().equals(planStatus)||PlanStatusEnum.STOP.getCode().equals(planStatus)){
            // Default link handling is cancelled only for finished or stopped plans; plans in any
            // other status fall through to the platform's normal opening.
            args.setCancel(true);
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId("oatr_reviewplans");
            //设置弹出页面的弹出方式
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(parameter);
        }
    }


}
