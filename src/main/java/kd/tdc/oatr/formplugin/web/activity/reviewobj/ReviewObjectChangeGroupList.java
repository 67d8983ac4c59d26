/*
 * Moves selected review objects to another review group from a list. The operation runs twice. The
 * first call opens a single-select group list limited to the current activity and cancels itself.
 * The close callback calls the operation again with pop_submit, the popup data and the picked
 * group id, and a successful second run refreshes the list.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * @Description: 修改盘点对象分组的列表
 */
public class ReviewObjectChangeGroupList extends HRDataBaseList implements ReviewActivityDetailCommon {
    public final static String BTN_CHANGE_GROUP = "donothing_changegroup";

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // The activity id is read up front because it filters the group picker.
        Long activityId = getActivityLongId(this.getView());

        // 点名单元页面判断协作人权限， 非名单单元页面不需要判断
        if (!reviewObjListOpCheckCollaboratorPerm(getView(), opKey)) {
            // A failed collaborator check cancels any operation on this list.
            args.setCancel(true);
            return;
        }

        // pop_submit is missing only on the first pass, so the second pass skips the picker and
        // the operation runs.
        if (BTN_CHANGE_GROUP.equals(opKey) && !operate.getOption().containsVariable("pop_submit")) {
            boolean allDataDelete = checkAllDataDelete(getView(), args, getSelectedRows());
            if (allDataDelete) {
                args.setCancel(true);
                return;
            }

            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewgroup", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, BTN_CHANGE_GROUP));

            QFilter talentFilePersonScopeFilter = new QFilter("reviewactivity", "=", activityId);
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();  // 拿到filter
            qFilters.add(talentFilePersonScopeFilter); // 按活动单元过滤
            // collaborateGroupFilter receives the same filter list, so anything it adds is
            // combined with the activity filter.
            collaborateGroupFilter(getView(), qFilters);
            // Single select means the callback's first selected row is the only group chosen.
            showListForm.setMultiSelect(false);

            this.getView().showForm(showListForm);
            args.setCancel(true);
        }
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (BTN_CHANGE_GROUP.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A null return means the picker closed without a choice.
            if (returnData != null) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("pop_submit", "1");
                operateOption.setVariableValue("op_pop_data", String.valueOf(returnData));
                setOptionParam(getView(), operateOption);
                // The return data is cast to ListSelectedRowCollection, and its first row's key
                // becomes after_reviewgroup; group 20, for example, gives "20".
                operateOption.setVariableValue("after_reviewgroup", String.valueOf(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue())); // 分组id
                this.getView().invokeOperation(BTN_CHANGE_GROUP, operateOption);
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The list refreshes only after a successful second pass; the default "0" covers runs
        // started without the option.
        if (HRStringUtils.equals(operateKey, BTN_CHANGE_GROUP) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {

            FormOperate operate = (FormOperate) args.getSource();
            String isSubmit = operate.getOption().getVariableValue("pop_submit", "0");
            if (HRStringUtils.equals(isSubmit, "1")) {
                getView().invokeOperation("refresh");
            }
        }
    }

}
