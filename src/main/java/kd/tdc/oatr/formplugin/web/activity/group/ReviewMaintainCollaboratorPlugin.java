/*
 * Runs a dialog that edits one shared collaborator list for several groups at once, seeded from
 * the "groupInfo" and "collaborator" JSON custom parameters. The "newcollaborator" operation opens
 * a user picker, and closedCallBack appends the chosen users. The "moveoutcollaborator" operation
 * checks for business data and asks for confirmation, then confirmCallBack deletes the rows. On
 * "ok", btnOK expands every grid row into one entry per group, adds removal entries, notifies
 * collaborators, returns JSON to the parent view and closes. propertyChanged, confirmCallBack and
 * btnOK share the page-cache key "deleteOriginal", a JSON array of user ids slated for removal.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewBusinessDataListService;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.ReviewEntryGridCommon;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;

/**
 * @description: 盘点组维护协作人
 */
public class ReviewMaintainCollaboratorPlugin extends HRDynamicFormBasePlugin implements ReviewEntryGridCommon,ReviewActivityDetailCommon {
    /**
     * Application service used only by btnOK to notify the collaborators of each group before the
     * dialog returns its data.
     */
    private final ReviewActivityApplicationService reviewApplicationService=(ReviewActivityApplicationService) ServiceFactory.getService(ReviewActivityApplicationService.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String groupInfoJson = (String) getView().getFormShowParameter().getCustomParam("groupInfo");
        List<ReviewGroupInfo> reviewGroupInfos = JSONObject.parseArray(groupInfoJson, ReviewGroupInfo.class);
        // Stream sorting is stable, so the second sort (sortNum descending) wins and ties keep
        // ascending number order. For example, sortNum 2 with numbers B and A, plus sortNum 1 with
        // number C, gives group rows A, B, C.
        reviewGroupInfos.stream().sorted(Comparator.comparing(ReviewGroupInfo::getNumber))
                .sorted(Comparator.comparing(ReviewGroupInfo::getSortNum, Comparator.reverseOrder()))
                .forEach(info -> {
                    int index = getModel().createNewEntryRow("entryentity_group");
                    getModel().setValue("group",info.getGroupId(),index);
                });
        // The colstatus checkbox is ticked only when the passed status string is exactly "1"; any
        // other value gives false.
        for (ReviewGroupCollaboratorInfo reviewGroupCollaboratorInfo : getGroupCollaboratorInfos()) {
            int index = getModel().createNewEntryRow("entryentity_collaborator");
            getModel().setValue("user",reviewGroupCollaboratorInfo.getUserId(),index);
            getModel().setValue("colstatus",Boolean.valueOf(reviewGroupCollaboratorInfo.getUserStatus().equals("1")),index);
        }
    }

    /**
     * Returns an empty list when the parameter is absent, so callers can stream over the result
     * without a null check.
     */
    private List<ReviewGroupCollaboratorInfo> getGroupCollaboratorInfos() {
        String collaboratorStr = (String) getView().getFormShowParameter().getCustomParam("collaborator");
        if(HRStringUtils.isNotEmpty(collaboratorStr)){
            return JSONObject.parseArray(collaboratorStr, ReviewGroupCollaboratorInfo.class);
        }else{
            return new ArrayList<>(10);
        }
    }

    /**
     * Group ids keep the JSON order rather than the sorted grid order; an empty parameter yields
     * an immutable empty list.
     */
    private List<Long> getGroupIdList(){
        String groupInfoJson = (String) getView().getFormShowParameter().getCustomParam("groupInfo");
        if(HRStringUtils.isEmpty(groupInfoJson)){
            return Collections.emptyList();
        }else{
            List<ReviewGroupInfo> reviewGroupInfos = JSONObject.parseArray(groupInfoJson, ReviewGroupInfo.class);
            return reviewGroupInfos.stream().map(ReviewGroupInfo::getGroupId).collect(Collectors.toList());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When the parent page reports that data rights were revoked, every operation on this
        // dialog is cancelled before it runs, not only the ones handled below.
        boolean cancelDataRight = this.getView().getParentView().getFormShowParameter().isCancelDataRight();
        if(cancelDataRight){
            this.getView().showConfirm(ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_1", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The permission check runs after every operation and returns early, so none of the three
        // branches below runs once rights have changed.
        if (!checkPermByManagerItem(this.getView())) {
            this.getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityDetailCommon_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OK);
            return;
        }

        if (HRStringUtils.equals(operateKey,"newcollaborator")) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("bos_user", true);
            CloseCallBack closeCallBack = new CloseCallBack(this,"newcollaborator");
            showListForm.setCloseCallBack(closeCallBack);
            // Users already in the grid are passed as preselected rows, so the picker opens
            // showing the current collaborators.
            showListForm.setSelectedRows(Arrays.stream(getEntryRow(this.getView(),"entryentity_collaborator"))
                    .map(dy->dy.getLong(PropUtils.getIdDot("user"))).toArray());
            this.getView().showForm(showListForm);
        }
        if (HRStringUtils.equals(operateKey, "ok")) {
            // The operation source is cast to Donothing only to read its localized name, which is
            // inserted into the status error text.
            Donothing donothing = (Donothing)afterDoOperationEventArgs.getSource();
            String localeOperateName = donothing.getOperateName().getLocaleValue();
            // When checkActivity returns true, the activity is not in an allowed status, so the
            // dialog stays open and nothing is saved or sent.
            if (checkActivity(this.getView())) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能%s。", "ReviewEntryGridCommon_3", "tdc-oatr-formplugin", new Object[0]), localeOperateName));
                return;
            }
            btnOK();
        }
        if (HRStringUtils.equals(operateKey, "moveoutcollaborator")) {
            moveCollaborator();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String name = propertyChangedArgs.getProperty().getName();
        if (HRStringUtils.equals(name,"user")) {
            DynamicObject oldValue = (DynamicObject)propertyChangedArgs.getChangeSet()[0]
                    .getOldValue();
            // A null old value means the user cell was empty before, so nothing was replaced and
            // nothing needs removing.
            if (Objects.isNull(oldValue)) {
                return;
            }
            // 记录被替换掉的原协作人，确认时作为删除项返回
            List<Long> list = new ArrayList<>();
            String deleteOriginal = this.getPageCache().get("deleteOriginal");
            if(HRStringUtils.isNotEmpty(deleteOriginal)){
                list = JSONObject.parseArray(deleteOriginal, Long.class);
            }
            // Ids are appended without deduplication; btnOK later drops any id that is back in the
            // grid, but repeats can remain.
            list.add(oldValue.getLong("id"));
            this.getPageCache().put("deleteOriginal",JSONObject.toJSONString(list));
        }
    }
    private void btnOK(){
        // 没有盘点组及协作人员修改权限,提示错误
        String formId;
        // The permission is checked against a different form id depending on whether this dialog
        // was opened from the collaborator page.
        boolean collaboratorPage = ManagerItemUtil.isCollaboratorPage(getView());
        if (collaboratorPage) {
            formId = "oatr_colreviewgroup";
        } else {
            formId = "oatr_reviewgroup";
        }
        if (!ReviewPermUtils.getInstance().hasPerm(formId, "4715a0df000000ac")) {
            this.getView().showErrorNotification(ReviewPermUtils.getInstance().getNoPermTip(ResManager.loadKDString("盘点组及协作人员","ReviewGroupToolPlugin_5","tdc-oatr-formplugin", new Object[0]), PermItemName.MODIFY.getName()));
            return;
        }
        DynamicObject[] entryRow = getEntryRow(this.getView(), "entryentity_collaborator");
        // Ids from the cache that are back in the grid are filtered out before building removal
        // entries.
        String deleteOriginal = withoutGridUsers(this.getPageCache().get("deleteOriginal"), entryRow);
        List<Long> groupIdList = getGroupIdList();
        // Builds the cross product of grid rows and groups, so 3 collaborator rows and 2 groups
        // give 6 entries, each carrying "1" or "0" from the checkbox.
        List<ReviewGroupCollaboratorInfo> infoList = getModel().getDataEntity().getDynamicObjectCollection("entryentity_collaborator")
                .stream()
                .map(dy->{
                    List<ReviewGroupCollaboratorInfo> reviewGroupCollaboratorInfoList=new ArrayList<>(10);
                    for (Long groupId : groupIdList) {
                        reviewGroupCollaboratorInfoList.add(new ReviewGroupCollaboratorInfo(groupId,dy.getLong(PropUtils.getIdDot("user")),dy.getBoolean("colstatus")?"1":"0"));
                    }
                    return reviewGroupCollaboratorInfoList;
                }).flatMap(Collection::stream).collect(Collectors.toList());
        // This adds the replaced or removed collaborators once per group, also when the grid has
        // no rows.
        for (Long groupId : groupIdList) {
            if(HRStringUtils.isNotEmpty(deleteOriginal)){
                List<Long> userIdList=JSONObject.parseArray(deleteOriginal,Long.class);
                for (Long userId : userIdList) {
                    // Removal entries use the four-argument constructor with an empty third
                    // argument and status "0", which sets them apart from the grid-derived
                    // entries.
                    infoList.add(new ReviewGroupCollaboratorInfo(groupId,userId,"","0"));
                }
            }
        }

        // Maps each grid user id to "1" or "0"; if a user appears on two rows, the merge function
        // keeps the first row's status.
        Map<Long, String> colStatusMap = Arrays.stream(entryRow).collect(Collectors.toMap(entry -> entry.getLong("user.id"),
                entry -> entry.getBoolean("colstatus") ? "1" : "0", (v1, v2) -> v1));
        Map<Long, Map<Long, String>> groupCollaUserMap = new HashMap<>(16);
        // Every group id points to the same map instance, so all groups are notified with an
        // identical collaborator set.
        for (Long groupId : groupIdList) {
            groupCollaUserMap.put(groupId, colStatusMap);
        }
        reviewApplicationService.sendMsgNotifyCollaborator(groupCollaUserMap,groupIdList);
        // The parent receives the combined list of per-group grid entries and removal entries as
        // one JSON array.
        this.getView().returnDataToParent(JSONObject.toJSONString(infoList));
        this.getView().close();
    }
    /**
     * 移出或替换后又在表格中的协作人不作为删除项返回
     */
    private String withoutGridUsers(String deleteOriginal, DynamicObject[] entryRow) {
        // A null or empty cache value is returned unchanged, which makes btnOK skip the removal
        // loop entirely. Example: cache "[5,7]" with user 7 in the grid gives "[5]"; if every id
        // is filtered out, the result is "[]".
        if (HRStringUtils.isEmpty(deleteOriginal)) {
            return deleteOriginal;
        }
        List<Long> gridUserIds = Arrays.stream(entryRow).map(dy -> dy.getLong(PropUtils.getIdDot("user"))).collect(Collectors.toList());
        return JSONObject.toJSONString(JSONObject.parseArray(deleteOriginal, Long.class).stream()
                .filter(userId -> !gridUserIds.contains(userId)).collect(Collectors.toList()));
    }

    private void moveCollaborator(){
        // An empty result means no rows are selected, and the method stops before any service
        // call.
        int[] selectAndGet = checkSelectAndGet(this.getView(), "entryentity_collaborator");
        if(selectAndGet.length==0){
            return;
        }
        DynamicObject[] selectRowDOArr = getSelectRowDO(this.getView(), "entryentity_collaborator");
        List<Long> userIdList = Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("user"))).collect(Collectors.toList());
        // A single check covers all selected users within the current activity; if any of them has
        // business data, none is removed and no confirmation is shown.
        boolean haveBusinessData = ((ReviewBusinessDataListService) ServiceFactory.getService(ReviewBusinessDataListService.class))
                .haveBusinessData(userIdList,getActivityLongId(this.getView()));
        if(haveBusinessData){
            this.getView().showErrorNotification(ResManager.loadKDString("无法删除，协作人已产生业务数据。", "ReviewMaintainCollaboratorPlugin_0", "tdc-oatr-formplugin", new Object[0]));
        }else{
            // The confirm callback id "moveCollaborator" routes the user's answer to
            // confirmCallBack, which does the actual removal.
            this.getView().showConfirm(String.format(ResManager.loadKDString("你已选中%s条记录，确定要继续吗？", "ReviewMaintainCollaboratorPlugin_2", "tdc-oatr-formplugin", new Object[0]), selectRowDOArr.length), MessageBoxOptions.OKCancel
                    , new ConfirmCallBackListener("moveCollaborator", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (HRStringUtils.equals(messageBoxClosedEvent.getCallBackId(), "moveCollaborator")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            int[] selectRows = getSelectRows(this.getView(), "entryentity_collaborator");
            DynamicObject[] selectRowDOArr = getSelectRowDO(this.getView(), "entryentity_collaborator");
            // Only users who were in the original "collaborator" parameter are recorded for
            // removal; users added in this session are simply deleted from the grid.
            Set<Long> userIdList = Arrays.stream(selectRowDOArr).map(dy -> dy.getLong(PropUtils.getIdDot("user")))
                    .filter(userId->getGroupCollaboratorInfos()
                            .stream().anyMatch(info->info.getUserId()==userId))
                    .collect(Collectors.toSet());
            List<Long> list = new ArrayList<>();
            String deleteOriginal = this.getPageCache().get("deleteOriginal");
            if(HRStringUtils.isNotEmpty(deleteOriginal)){
                list = JSONObject.parseArray(deleteOriginal, Long.class);
            }
            list.addAll(userIdList);
            // The cache is updated before the rows are deleted, because the selected rows are read
            // from the grid and are gone afterwards.
            this.getPageCache().put("deleteOriginal",JSONObject.toJSONString(list));

            // Row indices were captured before the cache work, so deleting them afterwards removes
            // exactly the rows whose users were recorded.
            getModel().deleteEntryRows("entryentity_collaborator", selectRows);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "newcollaborator")
                && Objects.nonNull(closedCallBackEvent.getReturnData())) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The current grid user ids are collected once, so picker rows already present in the
            // grid are skipped instead of duplicated.
            List<Long> alrUserIdList = Arrays.stream(getEntryRow(this.getView(), "entryentity_collaborator"))
                    .map(dy -> dy.getLong(PropUtils.getIdDot("user"))).collect(Collectors.toList());
            IDataModel model = this.getModel();
            // New rows are added between beginInit and endInit, with colstatus false by default,
            // and the grid is then redrawn with updateView.
            model.beginInit();
            for (ListSelectedRow selectedRow : selectedRows) {
                if(alrUserIdList.contains((Long)selectedRow.getPrimaryKeyValue())){
                    continue;
                }
                int index = model.createNewEntryRow("entryentity_collaborator");
                model.setValue("user",selectedRow.getPrimaryKeyValue(),index);
                model.setValue("colstatus",Boolean.valueOf(false),index);
            }
            model.endInit();
            this.getView().updateView("entryentity_collaborator");
        }
    }
}
