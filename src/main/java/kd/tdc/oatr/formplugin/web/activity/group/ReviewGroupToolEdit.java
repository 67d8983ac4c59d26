/*
 * Drives the review-group list inside an activity detail page. It filters the bill list to the
 * activity id from the form's custom parameters, and on the collaborator page further to the
 * groups from collaborateGroupIdList. It fills three count columns and handles list operations and
 * hyperlinks. For each load, beforePackageData first stores object, collaborator and tool maps in
 * instance fields, and packageDataProcess then reads them cell by cell. Dialogs open modally and
 * report back through closedCallBack. Maintaining collaborators takes a per-group modify mutex in
 * showMaintainForm, and maintainCollaboratorCloseBack frees it.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewToolQueryService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.JsonUtils;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.common.ReviewToolMutexHelper;
import kd.tdc.tdcs.bussiness.application.external.BosLogService;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * The plugin is also the list's filter, hyperlink and before-package listener, so one instance
 * receives the bill list events wired in registerListener, beforeBindData and
 * refreshGroupBillList.
 */
public class ReviewGroupToolEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, SetFilterListener, HyperLinkClickListener, BeforePackageDataListener {

    private static final Log logger = LogFactory.getLog(ReviewGroupToolEdit.class);

    /**
     * Key of the bill list control. It also serves as the close-callback action id for the
     * new-group and open-group dialogs, so closedCallBack can tell their return apart from the
     * maintain dialog's.
     */
    public static final String REVIEW_GROUP_BILL_LIST = "reviewgroupbilllist";
    public static final String BTN_REVIEW_GROUP_NEW = "reviewgroupnew";
    public static final String BTN_REVIEW_GROUP_DELETE = "reviewgroupdelete";
    public static final String DEFAULT_REVIEW_GROUP = "default";
    /**
     * Sort set in beforeBindData, refreshGroupBillList and setFilter: highest sortnum first, with
     * ties broken by ascending number.
     */
    public static final String ORDER_BY = "sortnum desc,number asc";
    /**
     * Operation keys that afterDoOperation matches to open the new-group dialog or delete the
     * selection.
     */
    public static final String DO_NOTHING_NEW = "donothing_new";
    public static final String DO_NOTHING_DELETE = "donothing_delete";
    /**
     * Column keys whose cells packageDataProcess replaces with counts taken from the maps cached
     * by beforePackageData.
     */
    public static final String KEY_GROUP_REVIEW_OBJ_NUM = "groupreviewobjnum";
    public static final String KEY_REVIEW_OBJ_NUM = "reviewobjnum";
    public static final String KEY_REVIEW_TOOL_NUM = "reviewtoolnum";

    /**
     * Static services are fetched once when the class is initialised and shared by every instance;
     * the query service below is fetched per instance.
     */
    private static final ReviewObjectService reviewObjectService = ServiceFactory.getService(ReviewObjectService.class);

    private static final ReviewActivityApplicationService reviewApplicationService = ServiceFactory.getService(ReviewActivityApplicationService.class);
    private static final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);
    private static final ReviewActivityService reviewActivityService = ServiceFactory.getService(ReviewActivityService.class);

    private final ReviewToolQueryService reviewToolQueryService = ServiceFactory.getService(ReviewToolQueryService.class);

    /**
     * Repository on the review-group entity, used by showMaintainForm to read the selected groups
     * with their collaborator entries.
     */
    private static final HRBaseServiceHelper REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    //所有活动人员所在盘点组列表
    private Map<Long, List<Long>> groupReviewObjectList;

    //所有活动人员所在盘点组关联协作人列表
    private Map<Long, Map<Long, List<Long>>> colReviewObjectList;

    //所有盘点组关联盘点工具列表
    private Map<Long, List<Long>> reviewToolList;

    /**
     * Wires the list before any data is bound. A before-bind hook reapplies the activity filter on
     * every bind, this plugin supplies ordering and hyperlink handling, and the new and delete
     * buttons get click listeners.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList reviewGroupBillList = getReviewGroupBillList();
        reviewGroupBillList.addBeforeBindDataListener(beforeBindDataEvent -> filterActivity(reviewGroupBillList));
        reviewGroupBillList.addSetFilterListener(this);
        reviewGroupBillList.addHyperClickListener(this);

        addClickListeners(BTN_REVIEW_GROUP_NEW, BTN_REVIEW_GROUP_DELETE);
    }

    /**
     * Looks the control up by key; the cast requires that control to be a BillList.
     */
    private BillList getReviewGroupBillList() {
        return (BillList) this.getView().getControl(REVIEW_GROUP_BILL_LIST);
    }

    /**
     * Two callbacks arrive here. The new and open dialogs, tagged with the list key, refresh this
     * list and the parent only when they return data, so closing without a result leaves both
     * untouched. The maintain dialog is handled whatever it returns, because its locks must be
     * released even when nothing comes back.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (REVIEW_GROUP_BILL_LIST.equals(closedCallBackEvent.getActionId()) && !Objects.isNull(returnData)) {
            BillList reviewGroupBillList = getReviewGroupBillList();
            refreshGroupBillList(reviewGroupBillList);

            // After refresh is invoked on the parent, sendFormAction is called for that parent so
            // its resulting actions go to the client together with this view's response.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "maintainCollaborator")) {
            maintainCollaboratorCloseBack(returnData, closedCallBackEvent.getActionId());
        }
    }

    /**
     * Reapplies the activity filter and registers the package listeners so the count columns are
     * recomputed for this load. It then sets the order, reloads, and clears the selection so later
     * operations do not act on rows picked before the refresh.
     */
    private void refreshGroupBillList(BillList reviewGroupBillList) {
        filterActivity(reviewGroupBillList);
        reviewGroupBillList.addBeforePackageDataListener(this);
        reviewGroupBillList.addPackageDataListener(this::packageDataProcess);
        reviewGroupBillList.setOrderBy(ORDER_BY);
        reviewGroupBillList.refresh();
        reviewGroupBillList.clearSelection();
    }

    /**
     * Applies the maintain dialog's result. Groups are read from the current list selection, which
     * must still match the groups locked in showMaintainForm. The JSON array of
     * ReviewGroupCollaboratorInfo is applied per group: operate 1 updates or adds the user's
     * entry, and operate 0 removes it. Any status 0 or 1 is then copied to the same user's entries
     * in every group of the activity. Finally, the activity's collaborator count is recomputed and
     * the list is refreshed.
     */
    private void maintainCollaboratorCloseBack(Object returnData, String actionId) {
        //维护协作人员
        ListSelectedRowCollection selectedRows = getReviewGroupBillList().getSelectedRows();
        //数据修改前互斥，查看、编辑
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        DynamicObject[] groupDOArr = serviceHelper.query("entryentity,collaborator,colstatus,adminorg,position,job,std_position",
                new QFilter("id", QCP.in, Arrays.asList(selectedRows.getPrimaryKeyValues())).toArray());
        // Chosen by the same page test as in showMaintainForm, so the lock released here is keyed
        // like the one acquired there.
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        // Released for every selected group before the result is inspected, so a dialog closed
        // without changes still frees its locks.
        Arrays.stream(groupDOArr).map(dy -> dy.getLong("id"))
                .forEach(groupId -> ReviewToolMutexHelper.releaseMutex(formId, groupId, "modify"));

        // The locks are already freed by this point, so an empty string result ends here with no
        // save, log or refresh.
        String str = (String) returnData;
        if (HRStringUtils.isEmpty(str)) {
            return;
        }
        List<ReviewGroupCollaboratorInfo> infoList = JSONObject.parseArray(str, ReviewGroupCollaboratorInfo.class);

        if (CollectionUtils.isEmpty(infoList)) {
            return;
        }

        // Set by every matching 1 or 0 instruction, including a removal that finds no entry. It
        // only decides whether the operation log is written.
        boolean haveDBChange = false;
        for (DynamicObject groupDO : groupDOArr) {
            DynamicObjectCollection entryEntity = groupDO.getDynamicObjectCollection("entryentity");
            for (ReviewGroupCollaboratorInfo info : infoList) {
                // Each instruction applies only to the group named by its groupId, so one array
                // can carry changes for several selected groups.
                if (info.getGroupId() != groupDO.getLong("id")) {
                    continue;
                }
                if (HRStringUtils.equals(info.getOperate(), "1")) {
                    // Only the first entry for the user is updated. When none exists, a new entry
                    // is appended with the user id and status.
                    Optional<DynamicObject> firstOp = entryEntity.stream()
                            .filter(dy -> dy.getLong(PropUtils.getIdDot("collaborator")) == info.getUserId())
                            .findFirst();
                    if (firstOp.isPresent()) {
                        DynamicObject dynamicObject = firstOp.get();
                        dynamicObject.set("colstatus", info.getUserStatus());
                        haveDBChange = true;
                    } else {
                        haveDBChange = true;
                        DynamicObject dynamicObject = entryEntity.addNew();
                        dynamicObject.set("collaborator", info.getUserId());
                        dynamicObject.set("colstatus", info.getUserStatus());
                    }
                }
                if (HRStringUtils.equals(info.getOperate(), "0")) {
                    // Removes every entry of that user in this group, not just the first one.
                    entryEntity.removeIf(dy -> dy.getLong(PropUtils.getIdDot("collaborator")) == info.getUserId());
                    haveDBChange = true;
                }
            }
            //组织、岗位、职务、职位
            ReviewCollaboratorService bean = ServiceFactory.getService(ReviewCollaboratorService.class);
            // Called for every selected group, changed or not, so work info is refilled on all of
            // them before the single save below.
            bean.fillWorkInfo(entryEntity);
        }
        serviceHelper.save(groupDOArr);
        // Only statuses 0 (disabled) and 1 (enabled) take part in the activity-wide propagation;
        // other status values stay on the selected groups only.
        List<ReviewGroupCollaboratorInfo> updateStatusInfoList = infoList.stream()
                .filter(info -> HRStringUtils.equals(info.getUserStatus(), "0") || HRStringUtils.equals(info.getUserStatus(), "1"))
                .collect(Collectors.toList());
        List<Long> disableIdList = updateStatusInfoList.stream().filter(info -> HRStringUtils.equals(info.getUserStatus(), "0"))
                .map(ReviewGroupCollaboratorInfo::getUserId)
                .distinct()
                .collect(Collectors.toList());
        List<Long> enableIdList = updateStatusInfoList.stream().filter(info -> HRStringUtils.equals(info.getUserStatus(), "1"))
                .map(ReviewGroupCollaboratorInfo::getUserId)
                .distinct()
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(updateStatusInfoList)) {
            // Loads every group of the current activity that lists any of these users as
            // collaborator, including groups outside the selection. Example: disabling user 7 in
            // group A also sets user 7's status to 0 in group B of the same activity.
            DynamicObject[] collaboratorDOArr = serviceHelper.query("entryentity,collaborator,colstatus",
                    new QFilter[]{new QFilter("entryentity.collaborator", QCP.in, updateStatusInfoList.stream()
                            .map(ReviewGroupCollaboratorInfo::getUserId).collect(Collectors.toList())),
                            new QFilter("reviewactivity", QCP.equals, getActivityId(getView()))});
            for (DynamicObject dynamicObject : collaboratorDOArr) {
                DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject object : entryEntity) {
                    // The enable check runs after the disable check, so a user who appears with
                    // both statuses ends with 1.
                    if (disableIdList.contains(object.getLong(PropUtils.getIdDot("collaborator")))) {
                        object.set("colstatus", "0");
                    }
                    if (enableIdList.contains(object.getLong(PropUtils.getIdDot("collaborator")))) {
                        object.set("colstatus", "1");
                    }
                }
            }
            serviceHelper.save(collaboratorDOArr);
        }

        ReviewCollaboratorService reviewCollaboratorService = ServiceFactory.getService(ReviewCollaboratorService.class);
        // Recounted after both saves; the cast requires getActivityId to return a Long.
        reviewCollaboratorService.updateActivityCollaboratorNum((Long) getActivityId(getView()));

        // Only the log depends on haveDBChange. The notification and the refresh below run for any
        // non-empty result.
        if (haveDBChange) {
            //记录BOS日志
            BosLogService.recordLocalStringOpLogWithNoOp(getView(), formId,
                    actionId, new MultiLangEnumBridge("维护协作人员", "ReviewGroupToolEdit_0", "tdc-oatr-formplugin"),
                    new MultiLangEnumBridge("操作成功。", "ReviewGroupToolEdit_1", "tdc-oatr-formplugin"));
        }
        getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ReviewGroupToolEdit_1", "tdc-oatr-formplugin"));
        BillList reviewGroupBillList = getReviewGroupBillList();
        refreshGroupBillList(reviewGroupBillList);
    }

    /**
     * Formats one cell of a count column from fields filled by beforePackageData, which must have
     * run for the current load. Group object count is the size of the group's list, or 0 when
     * absent. Collaborator object count is looked up by group id, then collaborator id, and a
     * collaborator id of 0 leaves the cell blank. Tool count is the size of the group's tool list.
     * Example: colReviewObjectList {10: {5: [1,2,3]}} shows 3 on group 10's row for collaborator
     * 5.
     */
    private void packageDataProcess(PackageDataEvent packageEvent) {
        DynamicObject rowData = (DynamicObject) packageEvent.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) packageEvent.getSource();
        String fieldKey = source.getKey();
        if (KEY_GROUP_REVIEW_OBJ_NUM.equals(fieldKey)) {
            long id = rowData.getLong("id");
            List<Long> objList = getGroupReviewObjectList().get(id);
            if (CollectionUtils.isEmpty(objList) || objList.size() == 0) {
                packageEvent.setFormatValue("0");
            } else {
                packageEvent.setFormatValue(objList.size());
            }
        }

        if (KEY_REVIEW_OBJ_NUM.equals(fieldKey)) {
            long id = rowData.getLong("id");
            long collaboratorId = (long) packageEvent.getRowData().get("collaborator_id");
            if (collaboratorId == 0) {
                packageEvent.setFormatValue("");
                return;
            }
            Map<Long, List<Long>> colReviewObjList = getColReviewObjectList().get(id);
            if (MapUtils.isEmpty(colReviewObjList)) {
                packageEvent.setFormatValue("0");
                return;
            }
            List<Long> objList = colReviewObjList.get(collaboratorId);
            if (CollectionUtils.isEmpty(objList) || objList.size() == 0) {
                packageEvent.setFormatValue("0");
            } else {
                packageEvent.setFormatValue(objList.size());
            }
        }

        if (KEY_REVIEW_TOOL_NUM.equals(fieldKey)) {
            long id = rowData.getLong("id");
            List<Long> objList = getReviewToolList().get(id);
            if (CollectionUtils.isEmpty(objList)) {
                packageEvent.setFormatValue("0");
            } else {
                packageEvent.setFormatValue(objList.size());
            }
        }
    }

    /**
     * Hides the three collaborator buttons when the user lacks query permission on the active
     * form. They are also hidden when checkActivity returns true, the same state in which
     * afterDoOperation refuses edits because the activity is not in progress or pending.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId = "oatr_reviewgroup";
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        }
        boolean hasGroupQueryPerm = ReviewPermUtils.getInstance().hasPerm(formId);
        boolean activityEnd = checkActivity(getView());
        if (!hasGroupQueryPerm || activityEnd) {
            hiddenBtn();
        }

        // On the collaborator page, the manager-item check can also hide the buttons through its
        // callback, even when the query permission passed.
        if (collaboratorPage) {
            ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.COLLABORATOR_TOOL, getActivityId(getView()), allowed -> hiddenBtn((boolean) allowed));
        }
    }

    private void hiddenBtn() {
        //隐藏维护协作人员、启用协作人员、停用协作人员按钮
        this.getView().setVisible(false, "btnmaintain", "btnenablecolla", "btnstopcolla");
    }

    /**
     * Adapter that gives the manager-item callback a boolean parameter. The flag is not consulted,
     * so every invocation hides the buttons.
     */
    private void hiddenBtn(boolean ignore) {
        hiddenBtn();
    }

    /**
     * Builds the per-load caches read by packageDataProcess. The group-to-object map is built from
     * all joined objects before the business-unit filter. The collaborator map uses the filtered
     * objects together with that unfiltered group map. So the group count column counts every
     * joined object, while the collaborator column counts only objects whose talent file
     * organisation equals the activity's creating organisation.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        //当前活动id
        Long activityId = getActivityLongId(getView());

        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        //当前活动所有人员所在的所有盘点组
        Map<Long, List<Long>> groupReviewObjMap = reviewApplicationService.getGroupReviewObjMap(reviewObjs);
        setGroupReviewObjectList(groupReviewObjMap);

        //当前活动的所有盘点组
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);

        // 当前活动的业务单元组织不等于人才档案业务单元的档案不参与解析
        reviewObjs = filterReviewObjTalentFileBuByActivityBu(activityId, reviewObjs);

        //当前活动所有盘点组关联协作人及人员
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = reviewApplicationService
                .getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        setColReviewObjectList(colReviewObjectList);

        // Tool ids per group of the activity, read by the tool count column.
        Map<Long, List<Long>> reviewToolList = reviewToolQueryService.getReviewToolOfReviewGroup(activityId);
        setReviewToolList(reviewToolList);
    }

    /**
     * Public accessors over the per-load caches; beforePackageData replaces each value wholesale.
     */
    public Map<Long, List<Long>> getGroupReviewObjectList() {
        return groupReviewObjectList;
    }

    public void setGroupReviewObjectList(Map<Long, List<Long>> groupReviewObjectList) {
        this.groupReviewObjectList = groupReviewObjectList;
    }

    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList() {
        return colReviewObjectList;
    }

    public void setColReviewObjectList(Map<Long, Map<Long, List<Long>>> colReviewObjectList) {
        this.colReviewObjectList = colReviewObjectList;
    }

    public Map<Long, List<Long>> getReviewToolList() {
        return reviewToolList;
    }

    public void setReviewToolList(Map<Long, List<Long>> reviewToolList) {
        this.reviewToolList = reviewToolList;
    }

    /**
     * Prepares the first bind the same way refreshGroupBillList prepares later reloads: filter,
     * order, and the package listeners that fill the count columns.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList reviewGroupBillList = getReviewGroupBillList();
        filterActivity(reviewGroupBillList);
        reviewGroupBillList.setOrderBy(ORDER_BY);
        reviewGroupBillList.addBeforePackageDataListener(this);
        reviewGroupBillList.addPackageDataListener(this::packageDataProcess);
    }

    /**
     * Runs only for Donothing operations. On the collaborator page, the manager-item permission is
     * checked against the grandparent view. The callback shows a refresh prompt and cancels, and a
     * false result skips the remaining checks. For maintain_collaborator, the operation is also
     * cancelled on an empty selection or when isExists reports the selected groups missing, so the
     * maintain dialog is not opened for stale rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        getActivityLongId(getView());
        if (source instanceof Donothing) {
            boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
            if (collaboratorPage) {
                // Walks up two parent views; both must exist for the manager-item check to run.
                boolean managerItem = checkPermByManagerItem(getView().getParentView().getParentView(), allowed -> {
                    getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewActivityColList_0", "tdc-oatr-formplugin"), MessageBoxOptions.None,
                            new ConfirmCallBackListener("oatr_colreviewgroup", this));
                    args.setCancel(true);
                });
                if (!managerItem) {
                    return;
                }
            }
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();

            if (HRStringUtils.equals(operateKey, "maintain_collaborator")) {
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "ReviewGroupToolPlugin_2", "tdc-oatr-formplugin"));
                    args.setCancel(true);
                    return;
                }

                //判断盘点组是否被删除
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                if (!reviewGroupService.isExists(new QFilter("id", QCP.in, Arrays.asList(primaryKeyValues)).toArray())) {
                    getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。",
                            "ReviewGroupToolPlugin_4", "tdc-oatr-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Acts only after a successful operation and dispatches on the operate key. New, maintain,
     * enable and stop first call checkActivity and refuse with the localized operation name filled
     * into the message; delete and the collaboration list skip that check. Enable and stop need a
     * selection. Any exception is reported as a failure without a refresh, and the list is
     * refreshed only on success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        // Operation name in the current locale, filled into the %s of the refusal messages below.
        String localeOperateName = operate.getOperateName().getLocaleValue();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (operationResult != null && operationResult.isSuccess()) {
            // 新建盘点组
            if (DO_NOTHING_NEW.equals(operateKey)) {
                if (checkActivity(getView())) {
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能%s。",
                                            "ReviewEntryGridCommon_3", "tdc-oatr-formplugin"), localeOperateName));
                    return;
                }
                newReviewGroupFrom();
            }

            // 删除盘点组
            if (DO_NOTHING_DELETE.equals(operateKey)) {
                deleteReviewGroup();
            }
            if (HRStringUtils.equals(operateKey, "maintain_collaborator")) {
                if (checkActivity(getView())) {
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能%s。",
                                            "ReviewEntryGridCommon_3", "tdc-oatr-formplugin"), localeOperateName));
                    return;
                }
                showMaintainForm();
            }

            if ("view_collaboratelist".equals(operateKey)) {
                viewCollaborateList();
            }
            if (HRStringUtils.equals(operateKey, "enablecolla")) {
                if (checkActivity(getView())) {
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能%s。",
                                            "ReviewEntryGridCommon_3", "tdc-oatr-formplugin"), localeOperateName));
                    return;
                }
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "ReviewGroupToolPlugin_2", "tdc-oatr-formplugin"));
                    return;
                }
                try {
                    enableCollaborate(reviewGroupIds);
                } catch (Exception exception) {
                    logger.error("enableCollaborate fail", exception);
                    String tips = ResManager.loadKDString("操作失败。",
                            "ReviewGroupToolPlugin_10", "tdc-oatr-formplugin");
                    getView().showErrorNotification(tips);
                    return;
                }
                String tips = ResManager.loadKDString("操作成功。",
                        "ReviewGroupToolPlugin_9", "tdc-oatr-formplugin");
                getView().showSuccessNotification(tips);
                refreshGroupBillList(reviewGroupBillList);
            }
            if (HRStringUtils.equals(operateKey, "stopcolla")) {
                if (checkActivity(getView())) {
                    getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能%s。",
                                            "ReviewEntryGridCommon_3", "tdc-oatr-formplugin"), localeOperateName));
                    return;
                }
                BillList reviewGroupBillList = getReviewGroupBillList();
                ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
                Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (reviewGroupIds.length == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                            "ReviewGroupToolPlugin_2", "tdc-oatr-formplugin"));
                    return;
                }
                try {
                    stopCollaborate(reviewGroupIds);
                } catch (Exception exception) {
                    logger.error("stopCollaborate fail", exception);
                    String tips = ResManager.loadKDString("操作失败。",
                            "ReviewGroupToolPlugin_10", "tdc-oatr-formplugin");
                    getView().showErrorNotification(tips);
                    return;
                }
                String tips = ResManager.loadKDString("操作成功。",
                        "ReviewGroupToolPlugin_9", "tdc-oatr-formplugin");
                getView().showSuccessNotification(tips);
                refreshGroupBillList(reviewGroupBillList);
            }
        }
    }

    private void stopCollaborate(Object[] reviewGroupIds) {
        //协作人员状态(0禁用，1启用)
        setCollaborateStatus(reviewGroupIds, "0");
    }

    private void enableCollaborate(Object[] reviewGroupIds) {
        setCollaborateStatus(reviewGroupIds, "1");
    }

    /**
     * Sets every collaborator entry of every listed group to the given status. It sends the
     * collaborator notification with the updated in-memory groups, then saves. Ids are converted
     * through toString, so Long and String keys both work. A non-numeric key throws
     * NumberFormatException, which afterDoOperation reports as a failed operation. An empty array
     * does nothing.
     */
    private void setCollaborateStatus(Object[] reviewGroupIds, String status) {
        if (HRArrayUtils.isEmpty(reviewGroupIds)) {
            return;
        }
        List<Long> groupIds = Arrays.stream(reviewGroupIds)
                .map(id -> Long.valueOf(id.toString()))
                .collect(Collectors.toList());
        DynamicObject[] reviewGroup = reviewGroupService.listReviewGroup(groupIds);
        for (DynamicObject group : reviewGroup) {
            DynamicObjectCollection entryEntity = group.getDynamicObjectCollection("entryentity");
            for (DynamicObject collator : entryEntity) {
                collator.set("colstatus", status);
            }
        }
        //消息通知
        reviewApplicationService.sendMsgNotifyCollaborator(reviewGroup);
        reviewGroupService.saveReviewGroup(reviewGroup);
    }

    /**
     * Builds the activity-wide collaboration list. Objects with a collaborator come from
     * getCollaboratorObjects. Every joined object without one is added with collaborator id 0 and
     * an empty collaborator number. The final sort by collaborator number, then object number,
     * decides the order, so the insertions at index 0 do not matter. An empty number sorts first,
     * which puts uncollaborated objects at the top, for example ("", A002) before ("C001", A001).
     */
    private void viewCollaborateList() {
        // 查看协作清单
        //活动Id
        Long activityId = getActivityLongId(getView());
        //活动所有人员集合
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        //活动所有盘点组集合
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);

        //采集所有人员的协作人员
        List<CollaboratorObject> collaboratorObjects = reviewApplicationService.getCollaboratorObjects(reviewObjs, reviewGroups);
        //已有协作人员的盘点对象id
        Set<Long> collaboratorObjIds = collaboratorObjects.stream().map(CollaboratorObject::getObjId).collect(Collectors.toSet());
        //无协作人员的盘点对象，按编码排序
        List<DynamicObject> noCollaboratorObjs = Arrays.stream(reviewObjs)
                .filter(obj -> !collaboratorObjIds.contains(obj.getLong("id")))
                .sorted(Comparator.comparing(obj -> obj.getString("number")))
                .collect(Collectors.toList());

        for (DynamicObject noCollaboratorObj : noCollaboratorObjs) {
            long colId = noCollaboratorObj.getLong("id");
            String colNumber = noCollaboratorObj.getString("number");
            collaboratorObjects.add(0, new CollaboratorObject(0L, "", colId, colNumber));
        }

        List<CollaboratorObject> sortCollaboratorObj = collaboratorObjects.stream()
                .sorted(Comparator.comparing(CollaboratorObject::getCollNumber).thenComparing(CollaboratorObject::getObjNumber))
                .collect(Collectors.toList());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjcollistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(ResManager.loadKDString("盘点对象清单",
                "ReviewGroupToolPlugin_7", "tdc-oatr-formplugin"));
        // This popup receives the list as a JSON string, whereas the object-list popups below
        // receive the id list itself.
        showParameter.setCustomParam("list_select_review_objs", JsonUtils.toString(sortCollaboratorObj));
        this.getView().showForm(showParameter);
    }

    /**
     * Deletes the selected groups through the delete operation of the active form. The whole
     * delete is abandoned at the first group reported as locked for modify, so nothing is deleted
     * while any selected group is being edited. On a partial failure, the list is refreshed only
     * if some ids were deleted, and the result dialog lists the failures. The parent view is
     * refreshed in both outcomes.
     */
    private void deleteReviewGroup() {
        BillList reviewGroupBillList = getReviewGroupBillList();
        ListSelectedRowCollection selectedRows = reviewGroupBillList.getSelectedRows();
        Object[] reviewGroupIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();

        if (reviewGroupIds.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ReviewGroupToolPlugin_2", "tdc-oatr-formplugin"));
            return;
        }
        //互斥判断
        for (Object reviewGroupId : reviewGroupIds) {
            // When the left value is true, the right value holds the message shown to the user,
            // and the loop stops there.
            Pair<Boolean, String> pair = haveModifyMutex(reviewGroupId);
            if (pair.getLeft()) {
                getView().showTipNotification(pair.getRight());
                return;
            }
        }

        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        // Runs the form's registered delete operation rather than deleting rows directly, so the
        // operation's own checks and plugins take part.
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "delete", formId, reviewGroupIds, OperateOption.create());

        if (operationResult.isSuccess()) {
            refreshGroupBillList(getReviewGroupBillList());
            getView().showSuccessNotification(
                    ResManager.loadKDString("删除成功。", "ReviewGroupToolPlugin_0", "tdc-oatr-formplugin"));
        } else {
            if (operationResult.getSuccessPkIds().size() != 0) {
                refreshGroupBillList(getReviewGroupBillList());
            }
            getView().showOperationResult(
                    operationResult, ResManager.loadKDString("删除", "ReviewGroupToolPlugin_1", "tdc-oatr-formplugin"));
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Opens the create form of the active entity with the activity id. Its close callback carries
     * the list key, so closedCallBack refreshes only when the dialog returns data.
     */
    private void newReviewGroupFrom() {
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //从当前页面传入活动id(盘点明细)
        showParameter.setCustomParam("activityId", getActivityId(this.getView()));

        showParameter.setCloseCallBack(new CloseCallBack(this, REVIEW_GROUP_BILL_LIST));
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the maintain dialog for the selected groups; beforeDoOperation cancels
     * maintain_collaborator on an empty selection. It passes the activity id, the collaboration
     * flag, each group's id, sortnum and number as JSON, and the collaborators present in every
     * selected group. Before opening, it takes a modify mutex per group. If any lock fails, the
     * locks already taken are released, the message is shown and no dialog opens.
     */
    public void showMaintainForm() {
        ListSelectedRowCollection selectedRows = getReviewGroupBillList().getSelectedRows();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_maintaincollaborator");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activityId", getActivityId(this.getView()));
        //是否业务经理使用工具（合作）
        showParameter.setCustomParam("collaboration_flag", getView().getFormShowParameter().getCustomParam("collaboration_flag"));
        DynamicObject[] reviewGroupDOArr = REPOSITORY.query("id,number,entryentity,collaborator,colstatus,sortnum",
                new QFilter("id", QCP.in, Arrays.asList(selectedRows.getPrimaryKeyValues())).toArray());
        showParameter.setCustomParam("groupInfo", JSONObject.toJSONString(Arrays.stream(reviewGroupDOArr)
                .map(group -> new ReviewGroupInfo(group.getLong("id"), group.getString("sortnum"), group.getString("number")))
                .collect(Collectors.toList())));
        //以下代码是筛选出所选盘点组都有的公共的员工
        Map<Long, List<ReviewGroupCollaboratorInfo>> map = (Map<Long, List<ReviewGroupCollaboratorInfo>>) Arrays.stream(reviewGroupDOArr)
                .map(group -> {
                    DynamicObjectCollection entryEntity = group.getDynamicObjectCollection("entryentity");
                    List<ReviewGroupCollaboratorInfo> reviewGroupCollaboratorInfoList = new ArrayList<>(entryEntity.size());
                    for (DynamicObject dynamicObject : entryEntity) {
                        ReviewGroupCollaboratorInfo info = new ReviewGroupCollaboratorInfo(
                                group.getLong("id"),
                                dynamicObject.getLong(PropUtils.getIdDot("collaborator")),
                                dynamicObject.getString("colstatus"));
                        reviewGroupCollaboratorInfoList.add(info);
                    }
                    return reviewGroupCollaboratorInfoList;
                })
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ReviewGroupCollaboratorInfo::getUserId));
        List<ReviewGroupCollaboratorInfo> collaboratorInfoList = new ArrayList<>(map.size());
        // A user is kept only when the distinct groups holding them equal the selection. Example:
        // groups 1 and 2 are selected, user 5 is in both and user 6 only in group 1. User 5's
        // groups {1,2} match, so user 5 is kept; user 6's {1} does not, so user 6 is dropped.
        map.forEach((userId, info) -> {
            List<Long> collect = info.stream().map(ReviewGroupCollaboratorInfo::getGroupId).distinct().collect(Collectors.toList());
            // Primary keys are cast to Long. Applying distinct on both sides keeps a user listed
            // twice in one group from upsetting the size comparison.
            if (this.listEquals(collect, Arrays.stream(selectedRows.getPrimaryKeyValues()).map(m -> (Long) m).distinct().collect(Collectors.toList()))) {
                for (ReviewGroupCollaboratorInfo reviewGroupCollaboratorInfo : info) {
                    // All infos in this bucket share one user id, so only the first is added. That
                    // gives one entry per user, with the status from the first group in query
                    // order.
                    if (collaboratorInfoList.stream().noneMatch(l -> l.getUserId() == reviewGroupCollaboratorInfo.getUserId())) {
                        collaboratorInfoList.add(reviewGroupCollaboratorInfo);
                    }
                }
            }
        });
        showParameter.setCustomParam("collaborator", JSONObject.toJSONString(collaboratorInfoList));

        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        //维护协作人员互斥，查看、编辑
        List<Long> lockedIds = new ArrayList<>(reviewGroupDOArr.length);
        for (DynamicObject group : reviewGroupDOArr) {
            StringBuilder message = new StringBuilder();
            if (!ReviewToolMutexHelper.requireMutex(formId, group.getString("id"), "modify", message)) {
                lockedIds.forEach(groupId -> ReviewToolMutexHelper.releaseMutex(formId, groupId, "modify"));
                getView().showTipNotification(message.toString());
                return;
            }
            lockedIds.add(group.getLong("id"));
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, "maintainCollaborator");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Compares two id lists as multisets. Unequal sizes fail at once; otherwise both lists are
     * sorted in place and compared element by element, so both arguments are changed. Example:
     * [2,1] and [1,2] each become [1,2] and match.
     */
    private boolean listEquals(List<Long> list1, List<Long> list2) {
        if (list1.size() != list2.size()) {
            return false;
        }
        Collections.sort(list1);
        Collections.sort(list2);
        for (int i = 0; i < list1.size(); i++) {
            if (list1.get(i).equals(list2.get(i))) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * Filter used by every bind and refresh: groups of the activity given by the activityId custom
     * parameter. On the collaborator page, only ids returned by collaborateGroupIdList are kept.
     */
    private void filterActivity(BillList reviewGroupBillList) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object activityId = formShowParameter.getCustomParam("activityId");
        QFilter qFilter = new QFilter("reviewactivity.id", QCP.equals, activityId);
        if (ManagerItemUtil.isCollaboratorPage(getView())) {
            qFilter.and(new QFilter("id", QCP.in, collaborateGroupIdList(getView())));
        }
        reviewGroupBillList.setFilter(qFilter);
    }

    /**
     * Forces the fixed sort when this list's filter is set; events from other lists are left
     * untouched.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        Object source = evt.getSource();
        if (source instanceof BillList) {
            String key = ((BillList) evt.getSource()).getKey();
            if (REVIEW_GROUP_BILL_LIST.equals(key)) {
                evt.setOrderBy(ORDER_BY);
            }
        }
    }

    /**
     * The casts require clicks from a bill list carrying row data. Group existence is checked
     * first for every field. The number link is handled before the query-permission check because
     * hyperLinkClickNumber does its own checks and opens in view mode without edit permission. The
     * two count links require query permission on the active form.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = ((BillList) evt.getSource()).getKey();
        if (REVIEW_GROUP_BILL_LIST.equals(key)) {
            String fieldName = evt.getFieldName();
            ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();

            ReviewActivityApplicationService reviewService = ServiceFactory.getService(ReviewActivityApplicationService.class);
            //判断盘点组是否被删除
            boolean existsReviewGroup = reviewService.isExistsReviewGroup(primaryKeyValue);
            if (!existsReviewGroup) {
                getView().showErrorNotification(
                        ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                                "ReviewGroupToolPlugin_3", "tdc-oatr-formplugin"));
                return;
            }
            ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
            boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
            String formId;
            if (collaboratorPage) {
                formId = "oatr_colreviewgroup";
            } else {
                formId = "oatr_reviewgroup";
            }
            boolean hasQueryPerm = permUtils.hasPerm(formId);
            //点击盘点组编码跳转页面
            if ("number".equals(fieldName)) {
                hyperLinkClickNumber(currentRow, primaryKeyValue);
                return;
            }
            if (!hasQueryPerm) {
                String noPermTip = permUtils.getNoPermTip(
                        ResManager.loadKDString("盘点组及协作人员", "ReviewGroupToolPlugin_5", "tdc-oatr-formplugin"),
                        PermItemName.QUERY.getName());
                getView().showErrorNotification(noPermTip);
                return;
            }

            if ("groupreviewobjnum".equals(fieldName)) {
                String name = ((BillListHyperLinkClickEvent) evt).getCurrentRow().getName();
                hyperLinkClickGroupObjNum((Long) primaryKeyValue, name);
            }

            if ("reviewobjnum".equals(fieldName)) {
                hyperLinkClickGroupCollaboratorObjNum(currentRow, (Long) primaryKeyValue);
            }
        }
    }

    /**
     * Opens the object list for one collaborator of one group. After the permission-change check,
     * it resolves the collaborator from the clicked entry row. It then rebuilds the collaborator
     * map instead of using the cached fields, and here the business-unit filter runs before the
     * group map is built. A missing group or collaborator list ends without a dialog.
     */
    private void hyperLinkClickGroupCollaboratorObjNum(ListSelectedRow currentRow, Long primaryKeyValue) {
        if (!checkPermConfirm(getView(), (key, value) ->
                getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"), MessageBoxOptions.OK))) {
            return;
        }

        Object entryPrimaryKeyValue = currentRow.getEntryPrimaryKeyValue();

        DynamicObject reviewGroupById = reviewGroupService.getReviewGroupByColId(getActivityLongId(getView()), entryPrimaryKeyValue);
        long collaboratorId = reviewGroupById.getLong("entryentity.collaborator");
        String collaboratorName = reviewGroupById.getString("entryentity.collaborator.name");

        Long activityId = getActivityLongId(getView());
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(getActivityLongId(getView()));
        // 过滤掉业务单元不相等的数据
        reviewObjs = filterReviewObjTalentFileBuByActivityBu(activityId, reviewObjs);
        Map<Long, List<Long>> groupReviewObjMap = reviewApplicationService.getGroupReviewObjMap(reviewObjs);
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);
        Map<Long, Map<Long, List<Long>>> colReviewObjectList = reviewApplicationService
                .getColReviewObjectList(reviewObjs, reviewGroups, groupReviewObjMap);
        Map<Long, List<Long>> groupColObjList = colReviewObjectList.get(primaryKeyValue);
        if (MapUtils.isEmpty(groupColObjList)) {
            return;
        }
        List<Long> objList = groupColObjList.get(collaboratorId);
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }


        List<Long> objListSort = sortReviewObjById(objList);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjlistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s盘点对象清单",
                "ReviewGroupToolPlugin_6", "tdc-oatr-formplugin"), collaboratorName));
        showParameter.setCustomParam("list_select_review_objs", objListSort);
        this.getView().showForm(showParameter);
    }

    /**
     * 过滤掉人才档案业务单元与活动业务单元不相等的盘点对象，活动不存在时返回空数组
     *
     * @param activityId
     * @param reviewObjs
     * @return
     */
    private static DynamicObject[] filterReviewObjTalentFileBuByActivityBu(Long activityId, DynamicObject[] reviewObjs) {
        // The activity's creating organisation is the business unit compared with each object's
        // talent file organisation. Example: with createorg 100, objects whose talentfile org is
        // 100 stay and one with 200 is dropped. A new array is returned and the input array is
        // left as it was.
        DynamicObject reviewActivity = reviewActivityService.getReviewActivity(activityId);
        if (HRObjectUtils.isEmpty(reviewActivity)) {
            return new DynamicObject[0];
        }
        long activityBu = reviewActivity.getLong("createorg.id");
        reviewObjs = Arrays.stream(reviewObjs).filter(obj -> obj.getLong("talentfile.org.id") == activityBu)
                .toArray(DynamicObject[]::new);
        return reviewObjs;
    }


    /**
     * Opens the object list of one group. The map comes from the service overload that takes the
     * activity id, not from the cached field. Nothing opens when the group has no objects, and the
     * caption uses the clicked row's name.
     */
    private void hyperLinkClickGroupObjNum(Long primaryKeyValue, String name) {
        if (!checkPermConfirm(getView(), (key, value) ->
                getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"), MessageBoxOptions.OK))) {
            return;
        }
        Map<Long, List<Long>> groupReviewObjMap = reviewApplicationService.getGroupReviewObjMap(getActivityLongId(getView()));
        List<Long> objList = groupReviewObjMap.get(primaryKeyValue);
        if (CollectionUtils.isEmpty(objList)) {
            return;
        }

        List<Long> objListSort = sortReviewObjById(objList);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_reviewobjlistpop");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setHasRight(true);
        showParameter.setCaption(String.format(ResManager.loadKDString("%s盘点对象清单",
                "ReviewGroupToolPlugin_6", "tdc-oatr-formplugin"), name));
        showParameter.setCustomParam("list_select_review_objs", objListSort);
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the objects and returns their ids ordered by object number; ids the service does not
     * return drop out.
     */
    private List<Long> sortReviewObjById(List<Long> objList) {
        DynamicObject[] dynamicObjects = reviewObjectService.listReviewObject(objList);
        return Arrays.stream(dynamicObjects).sorted(Comparator.comparing(obj -> obj.getString("number"))).map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Opens the group form modally. The status starts as edit or view depending on the edit
     * permission item of the active form. The manager-item check then decides: its callback either
     * shows a refresh prompt or opens the form in view mode. When the check itself returns true,
     * the form opens with the status chosen above. The close callback carries the list key, so a
     * returned value refreshes the list and the parent.
     */
    private void hyperLinkClickNumber(ListSelectedRow currentRow, Object primaryKeyValue) {
        //跳转页面
        currentRow.getNumber();
        if (!checkPermConfirm(getView(), (key, value) ->
                getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin"), MessageBoxOptions.OK))) {
            return;
        }
        BaseShowParameter showParameter = new BaseShowParameter();

        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        String formId;
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        boolean hasEdit = ReviewPermUtils.getInstance().hasPerm(formId, "4715a0df000000ac");
        if (!hasEdit) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(primaryKeyValue);
        showParameter.setCloseCallBack(new CloseCallBack(this, REVIEW_GROUP_BILL_LIST));

        boolean managerItem = checkPermByManagerItem(getView(), isCollaborator -> {
            if (!isCollaborator) {
                getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                                "ReviewActivityColList_0", "tdc-oatr-formplugin"), MessageBoxOptions.None);
            } else {
                showParameter.setStatus(OperationStatus.VIEW);
                getView().showForm(showParameter);
            }
        });
        if (managerItem) {
            getView().showForm(showParameter);
        }
    }

}
