/*
 * Plugin for the review activity list page. It sorts rows by newest modification and runs a
 * licence check before the "new" operation. It hands the start, end and stop batch operations to
 * their form services, both for validation before the operation and for the follow-up when their
 * popup closes. Review object counts for a page are loaded once in beforePackageData into the
 * reviewObjectNum map and then read cell by cell in packageData, so the two events must run in
 * that order for each page. A click on the collaborator number opens the collaborator popup from
 * the row-click handler, and a click on the number of an ended activity runs the view operation.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.batchconfirm.activity.ReviewActivityBatchStopFormService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

public class ReviewActivityList extends HRCoreBaseList implements CollaboratorsPopup {
    /**
     * Services are looked up once, when the plugin instance is created; each of the three batch
     * services is later called with its own operation key.
     */
    private final ReviewActivityBatchStartFormService startFormService = (ReviewActivityBatchStartFormService) ServiceFactory.getService(ReviewActivityBatchStartFormService.class);
    private final ReviewActivityBatchEndFormService endFormService = (ReviewActivityBatchEndFormService) ServiceFactory.getService(ReviewActivityBatchEndFormService.class);
    private final ReviewActivityBatchStopFormService stopFormService = (ReviewActivityBatchStopFormService) ServiceFactory.getService(ReviewActivityBatchStopFormService.class);
    private final ReviewActivityQueryService activityQueryService = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);

    private final ReviewActivityFormService activityFormService = (ReviewActivityFormService) ServiceFactory.getService(ReviewActivityFormService.class);
    /**
     * Maps activity id to review object count for the page being packaged; it is replaced on every
     * beforePackageData call and read by packageData.
     */
    private Map<Long, Long> reviewObjectNum;

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // Rows are listed with the most recently modified first.
        setFilterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        // The list's own show parameter carries the cached page entries that have to be passed on
        // to the bill being opened.
        FormShowParameter listParameter = (FormShowParameter) this.getView().getFormShowParameter();
        Object activityId = billShowParameter.getPkId();
        // Without a primary key no activity-specific key can be built, so nothing is copied.
        if (HRObjectUtils.isEmpty(activityId)) {
            return;
        }
        // 动态键名: 页面类型 + 操作键 + 活动ID
        String groupPageKey = billShowParameter.getFormId() + "openreviewgroup" + activityId;
        String processPageKey = billShowParameter.getFormId() + "openreviewprocess" + activityId;
        String calibratePageKey = billShowParameter.getFormId() + "opencalibratesession" + activityId;
        // The keys are the ones ReviewActivityFormService caches the opened page under, so entries
        // for different activities don't collide. For example, activity 1001 reads and writes
        // "oatr_reviewactivityopenreviewgroup1001". A key absent on the list is copied as whatever
        // getCustomParam returns for it.
        billShowParameter.setCustomParam(groupPageKey, listParameter.getCustomParam(groupPageKey));
        billShowParameter.setCustomParam(processPageKey, listParameter.getCustomParam(processPageKey));
        billShowParameter.setCustomParam(calibratePageKey, listParameter.getCustomParam(calibratePageKey));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        String errorMessage;
        // Only the "new" operation is checked against the licence; a non-empty message from
        // certValidate is shown and the operation is cancelled.
        if (operateKey.equals("new")) {
            if (HRStringUtils.isNotEmpty(errorMessage = certValidate())) {
                this.getView().showErrorNotification(errorMessage);
                args.setCancel(true);
                return;
            }
        }

        // Every operation reaching this point passes through all three services, and each one is
        // given its own operation key.
        this.startFormService.callValidatorBeforeDoOperation(args, "start", this);
        this.endFormService.callValidatorBeforeDoOperation(args, "end", this);
        this.stopFormService.callValidatorBeforeDoOperation(args, "stop", this);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "start":
            case "end":
            case "stop":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // The list is refreshed only after a successful start, end or stop, so it reloads
                // the changed rows; a null result also skips the refresh.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "openreviewgroup":
            case "openreviewprocess":
            case "opencalibratesession":
                // The three open operations act on the focused row, not on a selection; its id and
                // the list's entity id go to checkPermAndShowView together with the operation key.
                BillList list = (BillList) this.getView().getControl("billlistap");
                Object focusActivityId = list.getFocusRowPkId();
                String entityId = list.getEntityId();
                activityFormService.checkPermAndShowView(operateKey,focusActivityId, entityId, this);
                break;
            default:
                break;
        }
    }


    /**
     * 弹框窗口关闭后回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A popup that closes without return data triggers no follow-up.
        if (returnData != null) {
            String actionId = closedCallBackEvent.getActionId();
            // Each batch service is given only the close events whose action id equals its own
            // operation key.
            if (actionId.equals("start")) {
                this.startFormService.doOperationClosedCallBack(returnData, "start", this);
            }
            if (actionId.equals("end")) {
                this.endFormService.doOperationClosedCallBack(returnData, "end", this);
            }
            if (actionId.equals("stop")) {
                this.stopFormService.doOperationClosedCallBack(returnData, "stop", this);
            }
        }
    }

    /**
     * 行点击事件，打开协作人弹窗使用
     */
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        String focusField = billList.getEntryState().getFocusField();
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // Only a click that lands on the collaborator number cell opens the popup. The primary key
        // is cast to Long, so it must hold a long id.
        if (currentListSelectedRow != null
                && HRStringUtils.equals("collaboratornum", focusField)) {
            long activityId = (Long) currentListSelectedRow.getPrimaryKeyValue();
            showCollaboratorPopForm(this.getView(), activityId);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        String fieldName = args.getFieldName();
        // The default hyperlink action for the collaborator number is cancelled, and listRowClick
        // handles that cell instead.
        Set<String> adjustNums = Sets.newHashSet("collaboratornum");
        if (adjustNums.contains(fieldName)) {
            // 都不弹框了
            args.setCancel(true);
        }

        if (fieldName.equals("number")) {
            // If the row has been deleted since the list loaded, a tip asks the user to refresh
            // and the click is cancelled.
            if (!activityQueryService.isExists(primaryKeyValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewActivityList_1", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            ReviewActivityQueryService service = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);
            boolean activityEnd = service.getReviewActivityEnd(primaryKeyValue);
            // For an ended activity the default hyperlink action is cancelled and the view
            // operation is run instead.
            if (activityEnd) {
                args.setCancel(true);
                this.getView().invokeOperation("view");
            }
        }
    }


    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) e.getSource();
        String fieldKey = source.getKey();
        // The review object count column is filled from the map built in beforePackageData; an
        // activity missing from the map shows the text "0".
        if ("reviewpernum".equals(fieldKey)) {
            long id = rowData.getLong("id");
            Long num = getReviewObjectNum().get(id);
            if (num != null){
                e.setFormatValue(num);
            } else {
                e.setFormatValue("0");
            }
        }
        // For the operation column the format value is the list of operation items, and
        // setOpColVisible adjusts them for this row.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
            activityFormService.setOpColVisible(rowData, operationColItems);

        }
    }

    /**
     * Used by beforePackageData to count review objects for each activity on a page.
     */
    ReviewObjectService reviewObjectService = (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Collects the ids of all rows on the current page, so counts are fetched for the page as
        // a whole rather than per cell.
        List<Long> activityIds =
                e.getPageData().stream().map(obj -> obj.getLong("id"))
                        .collect(Collectors.toList());
        Map<Long, Long> reviewObjectNum = reviewObjectService.getReviewObjectNumByActivity(activityIds);
        setReviewObjectNum(reviewObjectNum);
    }

    public Map<Long, Long> getReviewObjectNum() {
        return reviewObjectNum;
    }

    public void setReviewObjectNum(Map<Long, Long> reviewObjectNum) {
        this.reviewObjectNum = reviewObjectNum;
    }

    /**
     * Returns the licence message only when the result's infoType is FORBIDDEN. An empty result,
     * any other infoType or a null message gives an empty string, which beforeDoOperation treats
     * as a pass. The fixed code and the entity number are passed to verifyCert as they stand.
     */
    private static String certValidate() {
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCert("32J2T2KEXE6T", "oatr_reviewactivity");
        if (CollectionUtils.isEmpty(certResultMap)) {
            return "";
        } else {
            Object infoTypeObj = certResultMap.get("infoType");
            if ("FORBIDDEN".equals(infoTypeObj)) {
                return certResultMap.get("message") == null ? "" : certResultMap.get("message").toString();
            }
        }
        return "";
    }
}
