/*
 * Drives a review-object list that does two jobs: it changes the evaluators of the selected rows,
 * and it shows each row's employee and superior question counts as clickable links. Changing
 * evaluators runs the same operation twice. The first call opens a modal and cancels itself. The
 * modal's close callback then calls the operation again, flagged with pop_submit and carrying the
 * returned data, and a successful second run refreshes the list. beforePackageData loads both
 * count maps for the current page into fields, and packageData then reads them cell by cell.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewEmpEvalQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewSuperiorEvalQueryService;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * @Description: 修改评价人
 */
public class ReviewObjectChangeEvaluatorList extends HRDataBaseList implements ReviewActivityDetailCommon {
    /**
     * This key serves both as the operation key and as the close-callback action id, which is how
     * the modal's reply is matched back to the same operation.
     */
    public static final String DO_NOTHING_CHANGE_EVALUATOR = "donothing_changeevaluator";
    /**
     * Column keys for the two count columns; packageData and billListHyperLinkClick both match on
     * them.
     */
    public static final String EMPQUESTIONNUM = "empquestionnum";
    public static final String SUPERIORQUESTIONNUM = "superiorquestionnum";
    private static final ReviewObjectService reviewObjectService = (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);
    private static final ReviewGroupService reviewGroupService = (ReviewGroupService) ServiceFactory.getService(ReviewGroupService.class);
    private static final ReviewEmpEvalQueryService reviewEmpEvalQueryService = (ReviewEmpEvalQueryService) ServiceFactory.getService(ReviewEmpEvalQueryService.class);
    ReviewSuperiorEvalQueryService reviewSuperiorEvalQueryService = (ReviewSuperiorEvalQueryService) ServiceFactory.getService(ReviewSuperiorEvalQueryService.class);
    /**
     * Maps review object id to employee question count for the page being rendered.
     * beforePackageData replaces it on each render, and it stays null until the first render.
     */
    private Map<Long, Long> reviewObjectQuestionNum;
    /**
     * Same as the employee map, but for superior question counts.
     */
    private Map<Long, Long> reviewObjectSuperiorQuestionNum;

    /**
     * Builds a bos_list tab scoped to one review object through the reviewobject custom param;
     * callers still set the bill form and the rights flag.
     */
    private static ListShowParameter getQuestionListShowParameter(long pk) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setCustomParam("reviewobject", pk);
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the evaluator modal's reply is handled here, and a null return means the modal
        // closed without confirming.
        if (DO_NOTHING_CHANGE_EVALUATOR.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                OperateOption operateOption = OperateOption.create();
                // pop_submit marks the second pass so beforeDoOperation does not reopen the modal,
                // and op_pop_data carries the modal's JSON map of review object id to new
                // evaluator ids.
                operateOption.setVariableValue("pop_submit", "1");
                operateOption.setVariableValue("op_pop_data", String.valueOf(returnData));
                setOptionParam(getView(), operateOption);
                //触发操作
                getView().invokeOperation(DO_NOTHING_CHANGE_EVALUATOR, operateOption);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // 点名单元页面判断协作人权限， 非名单单元页面不需要判断
        if (!reviewObjListOpCheckCollaboratorPerm(getView(), opKey)) {
            // A failed collaborator check cancels every operation on this list, not only the
            // evaluator change.
            args.setCancel(true);
            return;
        }

        if (DO_NOTHING_CHANGE_EVALUATOR.equals(opKey)) {
            // On the first pass (no pop_submit) the operation is replaced by opening the modal; on
            // the second pass this branch is skipped and the operation runs with the options set
            // in closedCallBack.
            if (!operate.getOption().containsVariable("pop_submit")) {
                // When checkAllDataDelete returns true, nothing else happens and no modal opens.
                boolean allDataDelete = checkAllDataDelete(getView(), args, getSelectedRows());
                if (allDataDelete) {
                    args.setCancel(true);
                    return;
                }
                // Primary keys are cast straight to Long, so the rows must carry long ids.
                List<Long> reviewObjIds = getSelectedRows().stream().map((obj) -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
                // 打开弹窗
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("oatr_changevaluators");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_CHANGE_EVALUATOR));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("list_select_review_objs", reviewObjIds);
                getView().showForm(formShowParameter);
                // The operation is cancelled until the modal returns; closedCallBack starts it
                // again.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (DO_NOTHING_CHANGE_EVALUATOR.equals(operateKey)) {
            // The list refreshes only if at least one record succeeded; a run that fails entirely
            // leaves the list as it was.
            if (!args.getOperationResult().getSuccessPkIds().isEmpty()) {
                getView().invokeOperation("refresh");
            }
        }

    }

    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = linkClickEvent.getCurrentRow();
        Object primaryKeyValue = currentRow.getPrimaryKeyValue();
        // The key is parsed from its string form, so for example the key 1001 becomes 1001L
        // whatever its boxed type.
        long pk = Long.parseLong(String.valueOf(primaryKeyValue));
        //        这边要加一个权限校验
        boolean hasPerm = ReviewPermUtils.getInstance().hasPerm("oatr_reviewobject");
        // Without query permission on oatr_reviewobject, every link click is blocked, whatever the
        // column.
        if (!hasPerm) {
            String noPermTip = ReviewPermUtils.getInstance().getNoPermTip(ResManager.loadKDString("盘点对象", "ReviewObjectChangeEvaluatorList_0", "tdc-oatr-formplugin"), ResManager.loadKDString("查询", "ReviewOutToolPlugin_3", "tdc-oatr-formplugin"));
            getView().showErrorNotification(noPermTip);
            args.setCancel(true);
            return;
        }

        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        //        这边判断列数字的点击，要判断当前用户是否为活动单元协作人
        if ((EMPQUESTIONNUM.equals(fieldName) || SUPERIORQUESTIONNUM.equals(fieldName)) && "1".equals(collaborationFlag)) {
            // For collaborators clicking a count column, the object's group permission is checked
            // again, because it may have changed since the page opened.
            DynamicObject reviewObject = reviewObjectService.getReviewObject(pk);
            long groupId = reviewObject.getLong("reviewgroup.id");
            boolean hasGroupPerm = reviewGroupService.hasPermCollaborator(groupId);
            if (!hasGroupPerm) {
                String errContent = ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin");
                getView().showErrorNotification(errContent);
                args.setCancel(true);
                return;
            }
        }
        if (EMPQUESTIONNUM.equals(fieldName)) {
            // The count is queried again for this one object instead of being read from the page
            // map, so the decision uses current data.
            Map<Long, Long> reviewObjectQuestionNum = reviewEmpEvalQueryService.getReviewObjectQuestionNum(Lists.newArrayList(pk));
            Long num = reviewObjectQuestionNum.get(pk);
            // A missing or zero count only cancels the click; a count of 3, for example, opens the
            // employee evaluation list for this object.
            if (num != null && num != 0) {
                ListShowParameter showParameter = getQuestionListShowParameter(pk);
                showParameter.setHasRight(true);
                showParameter.setBillFormId("oatr_employeeeval");
                this.getView().showForm(showParameter);
                // Cancelling after showing the form also stops the list's default hyperlink
                // handling.
                args.setCancel(true);
            } else {
                args.setCancel(true);
            }
        }
        // Same flow for superior counts, opening oatr_superioreval instead.
        if (SUPERIORQUESTIONNUM.equals(fieldName)) {
            Map<Long, Long> reviewObjectQuestionNum = reviewSuperiorEvalQueryService.getReviewObjectQuestionNum(Lists.newArrayList(pk));
            Long num = reviewObjectQuestionNum.get(pk);
            if (num != null && num != 0) {
                ListShowParameter showParameter = getQuestionListShowParameter(pk);
                showParameter.setHasRight(true);
                showParameter.setBillFormId("oatr_superioreval");
                this.getView().showForm(showParameter);
                args.setCancel(true);
            } else {
                args.setCancel(true);
            }
        }
    }

    @Override
    public void packageData(final PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) e.getSource();
        String fieldKey = source.getKey();
        // Needs beforePackageData to have run for this page, or the getter returns null. For
        // example, row id 101 with entry 101→3 shows 3, and an id with no entry shows "0".
        if (EMPQUESTIONNUM.equals(fieldKey)) {
            long id = rowData.getLong("id");
            Long num = this.getReviewObjectQuestionNum().get(id);
            if (num != null) {
                e.setFormatValue(num);
            } else {
                e.setFormatValue("0");
            }

        }
        if (SUPERIORQUESTIONNUM.equals(fieldKey)) {
            long id = rowData.getLong("id");
            Long num = this.getReviewObjectSuperiorQuestionNum().get(id);
            if (num != null) {
                e.setFormatValue(num);
            } else {
                e.setFormatValue("0");
            }
        }
    }

    @Override
    public void beforePackageData(final BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Each count type is fetched with one batched query for all ids on the page, rather than
        // one query per cell.
        List<Long> reviewObjIds = e.getPageData().stream().map((obj) -> obj.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> reviewObjectQuestionNum = reviewEmpEvalQueryService.getReviewObjectQuestionNum(reviewObjIds);
        this.setReviewObjectQuestionNum(reviewObjectQuestionNum);

        Map<Long, Long> reviewObjectSuperiorQuestionNum = reviewSuperiorEvalQueryService.getReviewObjectQuestionNum(reviewObjIds);
        this.setReviewObjectSuperiorQuestionNum(reviewObjectSuperiorQuestionNum);

    }

    public Map<Long, Long> getReviewObjectQuestionNum() {
        return reviewObjectQuestionNum;
    }

    public void setReviewObjectQuestionNum(final Map<Long, Long> reviewObjectQuestionNum) {
        this.reviewObjectQuestionNum = reviewObjectQuestionNum;
    }

    public Map<Long, Long> getReviewObjectSuperiorQuestionNum() {
        return reviewObjectSuperiorQuestionNum;
    }

    public void setReviewObjectSuperiorQuestionNum(final Map<Long, Long> reviewObjectSuperiorQuestionNum) {
        this.reviewObjectSuperiorQuestionNum = reviewObjectSuperiorQuestionNum;
    }
}
