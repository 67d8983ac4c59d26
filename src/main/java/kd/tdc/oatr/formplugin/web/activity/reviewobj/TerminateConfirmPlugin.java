/*
 * Confirms the termination of review objects from a popup. Once the "ok" operation succeeds,
 * afterDoOperation re-checks that the current user still holds the passed collaborator groups and
 * has permission for the activity's creating organisation. It then runs "terminate" on the ids in
 * the "id" parameter, writes the chosen reason and description onto each terminated object, and
 * reports back to the parent view. A failed permission check shows a message and returns before
 * anything is terminated.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.alibaba.fastjson.JSONArray;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description:终止确认的插件
 */
public class TerminateConfirmPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener ,
    ReviewActivityDetailCommon {
    /**
     * Helper used to reload the successfully terminated review objects and save their reason
     * fields.
     */
    private HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    private static final HRBaseServiceHelper ACTIVITYHELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    private static final String BTN_OK = "btn_ok";
    private static final String KEY_ABANDONREASON = "desc";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        Button btnOk = (Button)this.getControl(BTN_OK);
        //添加确定按钮监听
        btnOk.addClickListener(this);

    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Termination proceeds only from the "ok" operation, and only when that operation
        // succeeded.
        if (!HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "ok")) {
            return;
        }
        if(!afterDoOperationEventArgs.getOperationResult().isSuccess()){
            return;
        }
        // 校验分组权限是否有变更
        if (HRStringUtils.equals((String)getView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")) {
            // Groups must list the current user as a collaborator with colstatus "1", belong to
            // the activity, and be among the passed ids.
            QFilter rev_id = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter cond_state = new QFilter("entryentity.colstatus", "=", "1");
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long activityId = (Long)parameter.getCustomParam("activityId");
            QFilter cond = new QFilter("reviewactivity.id", "=", activityId);
            // "reviewGroupIdSet" arrives as a fastjson JSONArray and is converted to Long ids.
            JSONArray jsonArray = (JSONArray)parameter.getCustomParam("reviewGroupIdSet");
            List<Long> reviewGroupIdSet = jsonArray.toJavaList(Long.class);
            QFilter cond_in = new QFilter("id", "in", reviewGroupIdSet);
            DynamicObject[] reviewGroups =
                    REVIEWGROUP_REPOSITORY
                            .query("id", new QFilter[] {rev_id, cond_state, cond, cond_in});
            // For example, if three group ids are passed but only two still match, the sizes
            // differ, so a message is shown and nothing is terminated.
            if (reviewGroupIdSet.size() != reviewGroups.length) {
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                        "ReviewActivityColList_0",
                                        "tdc-oatr-formplugin", new Object[0]),
                                MessageBoxOptions.None);
                return;
            }
        }
        // 校验组织权限是否有变更
        String entityNum = "oatr_reviewactivity";
        // The entity used for the organisation check follows the parent view's collaboration flag,
        // not this popup's.
        if (HRStringUtils.equals((String)getView().getParentView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")) {
            entityNum = "oatr_colreviewactivity";
        }
        String permit = "47150e89000000ac";
        HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                        "32J2T2KEXE6T", entityNum, permit);
        // Users with all-org permission skip the activity lookup. Others need the activity's
        // createorg to be among their permitted organisations.
        if (!result.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = result.getHasPermOrgs();
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Long activityId = (Long)parameter.getCustomParam("activityId");
            QFilter cond_task = new QFilter("id", "=", activityId);
            DynamicObject activity = ACTIVITYHELPER.queryOne("createorg.id", new QFilter[] {cond_task});
            if (activity != null) {
                if (!hasPermOrgs.contains(activity.getLong("createorg.id"))) {
                    this.getView()
                            .showConfirm(ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                            "ReviewActivityColList_1",
                                            "tdc-oatr-formplugin", new Object[0]),
                                    MessageBoxOptions.None);
                    return;
                }
            }
        }
        // "id" holds the review object ids to terminate; setOptionParam fills the operation
        // options from the view before the call.
        List<Long> ids= (List) getView().getFormShowParameter().getCustomParam("id");
        OperateOption operateOption = OperateOption.create();
        setOptionParam(getView(), operateOption);
        // 调用操作服务
        OperationResult operationResult = OperationServiceHelper.executeOperate("terminate", "oatr_reviewobject", ids.toArray(new Long[0]), operateOption);
        // Reason and description are written only onto the objects the terminate operation
        // reported as successful. They are read from this form's "termreviewreson" and "desc"
        // fields.
        if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            QFilter reviewObjQFilter = new QFilter("id", "in", successPkIds);
            DynamicObject[] query =
                REVIEW_OBJECT_HELPER.query("termreviewreson,termreviewrsndesc", new QFilter[] {reviewObjQFilter});
            Arrays.stream(query).forEach(item -> {
                item.set("termreviewreson", getModel().getValue("termreviewreson"));
                item.set("termreviewrsndesc", getModel().getValue("desc"));
            });
            REVIEW_OBJECT_HELPER.save(query);
        }
        // On full success, the parent gets a notification, is refreshed, and the popup closes.
        // Otherwise the popup closes first, the parent is refreshed only if some ids succeeded,
        // and the full result is shown on the parent.
        if (operationResult.isSuccess()) {
            this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("终止成功。", "TerminateConfirmPlugin_0", "tdc-oatr-formplugin", new Object[0]));
            this.getView().getParentView().invokeOperation("refresh");
            // Sending the parent's form actions lets its refresh and notification take effect from
            // this request.
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        } else {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            this.getView().close();
            if (successPkIds.size() != 0) {
                // 刷新列表
                this.getView().getParentView().invokeOperation("refresh");
            }
            this.getView().getParentView().showOperationResult(operationResult);
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }
}
