/*
 * Drives the edit page of a review activity: it limits and keeps in step the organization and
 * review plan pickers, checks the record before save, and after a successful save starts follow-up
 * work. On save, beforeDoOperation writes the person scope filter into perscopefilter_tag.
 * afterDoOperation then reads it back and either dispatches a background job that generates review
 * objects or deletes objects that did not join. The review tool sub-page is found through the page
 * cache key "reviewToolPageId". checkReviewToolSchemeData reads that sub-page before save and
 * dealReviewToolRelation after save. registerListener must run first so that the F7 filtering and
 * the entry syncing are wired to the controls.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewPlansQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.common.utils.PropUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.FormBizChangeUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;

import org.apache.commons.lang3.StringUtils;

/**
 * 盘点活动编辑界面
 */
public class ReviewActivityEdit extends HRDataBaseEdit implements ReviewActivityFilterGridCommon, ReviewActivityDetailCommon, BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Key of the label whose visibility showGetObjByConfigLabel toggles from the saved person
     * scope filter.
     */
    public static final String GETOBJBYCONFIG_LABEL = "getobjbyconfig";
    /**
     * Operation key that, in afterDoOperation, refreshes the activity's review objects from its
     * configuration.
     */
    public static final String DONOTHING_GETOBJBYCONFIG = "donothing_getobjbyconfig";
    /**
     * Multi-select organization picker; its selection is copied into the adminorgentry entry by
     * updateEntry.
     */
    private static final String FIELD_KEY_ADFFMINORGSELECT = "adminorgselect";
    private static final String ENTRY_ADMINORGENTRY = "adminorgentry";
    private static final String ENTRY_FIELD_ADMINORGVID = "adminorgvid";
    /**
     * Operation key that opens the organization picker from afterDoOperation.
     */
    public static final String KEY_NEW_ORG_ENTRY="neworgentry";
    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(ReviewActivityApplicationService.class);

    /**
     * 盘点活动应用服务
     */
    private final ReviewActivityApplicationService activityAppService =
            ServiceFactory.getService(ReviewActivityApplicationService.class);

    /**
     * 待盘点对象服务
     */
    private final ReviewObjectService reviewObjectService =
            ServiceFactory.getService(ReviewObjectService.class);
    /**
     * Used to decide which open-page buttons permission hides and to open those pages after their
     * operations.
     */
    private final ReviewActivityFormService activityFormService =
            (ReviewActivityFormService) ServiceFactory.getService(ReviewActivityFormService.class);

    /**
     * Supplies the admin orgs the current user may pick in the organization picker.
     */
    private final PermissionExternalService permissionExternalService = (PermissionExternalService)ServiceFactory.getService(PermissionExternalService.class);


    /**
     * Checks whether the chosen review plan still matches a newly chosen admin org.
     */
    private final ReviewPlansQueryService reviewPlansQueryService = ServiceFactory.getService(ReviewPlansQueryService.class);
    /**
     * Gives the default review group that dealReviewToolRelation attaches to new tool rows.
     */
    private final ReviewGroupService reviewGroupService = ServiceFactory.getService(ReviewGroupService.class);

    /**
     * Only a newly created activity gets its caption replaced; opened records keep the caption
     * they were shown with.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (e.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            e.getFormShowParameter().setCaption(ResManager.loadKDString("盘点活动","ReviewActivityEdit_5","tdc-oatr-formplugin", new Object[0]));
        }
    }

    /**
     * The review plan field gets a pre-select filter, while the organization picker gets both a
     * pre-select hook (permission filter and preselection) and a post-select hook (entry sync).
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ((BasedataEdit) this.getControl("reviewplan")).addBeforeF7SelectListener(this);
        MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
        adminOrgHREdit.addAfterF7SelectListener(this);
        adminOrgHREdit.addBeforeF7SelectListener(this);
    }

    /**
     * Runs the display setup once data is bound, so every check sees the loaded values, including
     * the admin org that decides whether the review plan can be edited.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setOpenBtnVisible();
        setPersonScopeCtlStgLabelValue(getView(), getModel().getDataEntity().getString("personscopectlstg"));
        showRefreshVectorIfTemplateChange();
        disablePersonScopeFilterGrid(getView());
        showGetObjByConfigLabel();
        showReviewTool(getView());
        setReviewPlanEditable();
        setAdminorgEnable();
    }

    /**
     * Any status other than waiting to start locks the admin org field and its entry and hides the
     * two toolbar items, so the org scope can only change before the activity starts.
     */
    private void setAdminorgEnable() {
        Object activityStatusObj = getModel().getValue("activitystatus");
        // A null or empty status is turned into "" and then compared like any other code.
        String activityStatus = HRObjectUtils.isEmpty(activityStatusObj) ? "" : activityStatusObj.toString();
        if (!HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus)) {
            getView().setEnable(false, new String[]{"adminorg", ENTRY_ADMINORGENTRY});
            getView().setVisible(false,new String[]{"advconbaritemap","advconbaritemap1"});
        }
    }

    /**
     * Only a change of adminorg is handled; the review plan is kept only if it still covers the
     * new org.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        String name = evt.getProperty().getName();
        if (name.equals("adminorg")) {
            setReviewPlanEditable();
            DynamicObject adminorg = (DynamicObject) this.getModel().getValue(name);
            // Clearing the org also clears the plan, since the plan picker filters on the org.
            if (adminorg == null) {
                this.getModel().setValue("reviewplan", null);
            } else {
                DynamicObject reviewPlan = (DynamicObject) this.getModel().getValue("reviewplan");
                if (reviewPlan != null) {
                    // The plan is checked by id together with the org rule, so only this one plan
                    // is tested.
                    long reviewPlanId = reviewPlan.getLong("id");
                    QFilter idFilter = new QFilter("id", "=", reviewPlanId);
                    //行政组织为选管控维度的行政组织或下级组织;
                    long adminorgId = adminorg.getLong("id");
                    // A plan matches if one of its org rows names this exact org, or names an
                    // ancestor with include-subordinates set. For example, structlongnumber
                    // "A!A01!A0102" splits into [A, A01, A0102], so a plan row for A with
                    // include-sub true matches.
                    QFilter adminorgFilter = new QFilter("adminorgentry.adminorgvid", "=", adminorgId);
                    String structLongNumber = adminorg.getString("structlongnumber");
                    String[] structNumbers = structLongNumber.split("!");
                    QFilter parentOrgFilter =
                            new QFilter("adminorgentry.adminorgincludesub", "=", true).and("adminorgentry.adminorgvid.structnumber", "in", Arrays.asList(structNumbers));
                    adminorgFilter.or(parentOrgFilter);

                    // The two filters in the array must both hold; with no match the plan is
                    // cleared.
                    boolean exists = reviewPlansQueryService.isExists(new QFilter[]{idFilter,adminorgFilter});
                    if (!exists) {
                        getModel().setValue("reviewplan",null);
                    }
                }
            }
        }
    }

    /**
     * Adds extra filters to two pickers: review plans and the organization multi-select.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if ("reviewplan".equals(propName)) {
            // Plans are always limited to the activity's creating org; the org rule is added only
            // when an admin org is set.
            QFilter buQF = new QFilter("createorg", "=", this.getModel().getDataEntity().getLong("createorg.id"));
            DynamicObject adminorg = (DynamicObject) this.getModel().getValue("adminorg");
            List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(buQF);
            if (!HRObjectUtils.isEmpty(adminorg)) {
                long adminorgId = adminorg.getLong("id");
                QFilter adminorgFilter = new QFilter("adminorgentry.adminorgvid", "=", adminorgId);
                String structLongNumber = adminorg.getString("structlongnumber");
                String[] structNumbers = structLongNumber.split("!");
                QFilter parentOrgFilter =
                        new QFilter("adminorgentry.adminorgincludesub", "=", true).and("adminorgentry.adminorgvid.structnumber", "in", Arrays.asList(structNumbers));
                adminorgFilter.or(parentOrgFilter);
                // The same exact-or-ancestor rule as in propertyChanged, so the picker offers only
                // plans that propertyChanged would keep.
                qFilters.add(adminorgFilter);
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(qFilters);
        }

        if (FIELD_KEY_ADFFMINORGSELECT.equals(propName)) {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> f7Filters = new ArrayList<>(10);
//盘点对象
            AuthorizedOrgResult userAdminOrgs = permissionExternalService.getUserAdminOrgs("oatr_reviewobjcollistpop","47150e89000000ac", "adminorgvid", Maps.newHashMapWithExpectedSize(0));
            // Users with permission on all orgs get no extra filter; everyone else sees only the
            // orgs returned as permitted.
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                f7Filters.add(new QFilter("id", "in", hasPermOrgIds));
            }
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);
            // These custom parameters are put on this form's show parameter, which is then cached.
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewactivity");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorgvid");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            this.getView().cacheFormShowParameter();
            // Rows already in the org entry are preselected in the picker, so the user edits the
            // current scope rather than starting empty.
            DynamicObjectCollection adminOrgEntryDyCol=getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
            for (DynamicObject adminOrgEntryDy:adminOrgEntryDyCol) {
                DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject(ENTRY_FIELD_ADMINORGVID);
                // A row kept without an org has nothing to preselect.
                if (dynamicObject == null) {
                    continue;
                }
                orgIdList.add(dynamicObject.getLong("id"));
            }
            formShowParameter.setSelectedRows(orgIdList.toArray());
        }
    }

    /**
     * All checks apply only to Save; other operations pass through after the parent's handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        //保存前校验当前用户对基础信息管理项的权限
        if (source instanceof Save) {
            // Only on the oatr_colreviewactivity form is the base-info managing permission
            // checked. The callback cancels the save and shows a confirm, and a false result skips
            // the rest of the checks.
            if("oatr_colreviewactivity".equals(getView().getFormShowParameter().getFormId())){
                Boolean hasManagerItem = ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.BASE_INFO,getModel().getDataEntity().getPkValue(),(selected)->{
                    args.setCancel(true);
                    getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。","ReviewActivityColList_0","tdc-oatr-formplugin",new Object[0]),MessageBoxOptions.None);
                });
                if( ! hasManagerItem ){
                    return;
                }
            }
            // The filter grid's condition string is stored in perscopefilter_tag before saving, so
            // the saved record carries it and afterDoOperation can read it back.
            String filterStr = this.getFilterConditionStr(getView());
            getModel().setValue("perscopefilter_tag", filterStr);
            // A true result means a tool row was removed, so the save is cancelled and the user
            // can look at the tool list again.
            boolean isToolSchemeDelete = checkReviewToolSchemeData();
            if (isToolSchemeDelete) {
                args.setCancel(true);
            }
            // The org entry is read even when an earlier check has already cancelled, so an empty
            // scope still shows its tip.
            DynamicObjectCollection adminorgEntry = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ADMINORGENTRY);
            if (HRCollUtil.isEmpty(adminorgEntry)) {
                String tips = ResManager.loadKDString("请按要求填写“适用组织范围”","ReviewActivityColList_4","tdc-oatr-formplugin",new Object[0]);
                this.getView().showTipNotification(tips);
                args.setCancel(true);
            }
        }
    }

    /**
     * After a successful save it syncs objects and tools, and then handles the refresh, open-page
     * and new-org operations by key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        DynamicObject dataEntity = getModel().getDataEntity();
        if (source instanceof Save && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            showGetObjByConfigLabel();
            String filterJson = dataEntity.getString("perscopefilter_tag");
            QFilter personScopeQFilter = activityAppService.getPersonScopeQFilter(filterJson);
            // A usable person scope filter dispatches the generation job; without one, objects
            // that did not join are deleted by activity id.
            if (personScopeQFilter != null) {
                dispatch();
            } else {
                activityAppService.deleteNotJoinedObj(dataEntity.getLong("id"));
            }
            // The tool scheme is reconciled only after the activity is saved, because new tool
            // schemes are linked to the activity's id.
            dealReviewToolRelation();
        }

        //获取操作标识
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //获取当前数据ID
        long activityId = dataEntity.getLong("id");

        // Refreshes the review objects from the saved activity's configuration.
        if (DONOTHING_GETOBJBYCONFIG.equals(operateKey)) {
            activityAppService.refreshReviewObjectByActivityConfig(activityId);
        }
        // The three open operations share one path; the default branch and the end of that path
        // simply leave the switch.
        switch (operateKey) {
            case "openreviewgroup":
            case "openreviewprocess":
            case "opencalibratesession":
                //如果数据ID为0，直接退出
                if (activityId == 0) {
                    return;
                }
                String entityId = this.getView().getEntityId();
                //校验权限与页面有效性，并打开页面
                activityFormService.checkPermAndShowView(operateKey, activityId, entityId, this);

            default:
                break;
        }
        // Mandatory input is switched on only around the click that opens the picker, then
        // switched back off so saving does not require the field.
        if(KEY_NEW_ORG_ENTRY.equals(operateKey)){
            MulBasedataEdit adminOrgHREdit = this.getControl(FIELD_KEY_ADFFMINORGSELECT);
            MulBasedataProp property = (MulBasedataProp)adminOrgHREdit.getProperty();
            property.setMustInput(true);
            adminOrgHREdit.click();
            property.setMustInput(false);
        }
    }

    /**
     * Dispatches a realtime job in the oatr app that runs GenReviewObjectTask. The whole data
     * entity, including its entries, is serialized to Base64 under "reviewActivity". Each dispatch
     * gets a new random UUID as job id, so every save starts its own job; the job can be sent to
     * the background.
     */
    private void dispatch() {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("oatr");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByLang(Lang.get());
        String number = getModel().getDataEntity().getString("number");
        // The job name includes the activity number so several jobs can be told apart.
        jobInfo.setName(ResManager.loadKDString("获取范围下盘点人员_{0}", "ReviewActivityEdit_8", "tdc-oatr-formplugin", new Object[]{number}));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.tdc.oatr.bussiness.task.GenReviewObjectTask");
        Map<String, Object> params = new HashMap<>();
        params.put("reviewActivity", SerializationUtils.serializeToBase64(getModel().getDataEntity(true)));
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName("kd.tdc.oatr.bussiness.task.ScheduleTaskClick");
        JobForm.dispatch(jobFormInfo, getView());
    }

    /**
     * The label is hidden in view mode or when no filter is saved; otherwise it is shown only if
     * the service can build a QFilter from the saved JSON.
     */
    private void showGetObjByConfigLabel() {
        OperationStatus status = getView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            getView().setVisible(false, new String[]{GETOBJBYCONFIG_LABEL});
            return;
        }
        String filterJson = getModel().getDataEntity().getString("perscopefilter_tag");
        if (StringUtils.isBlank(filterJson)) {
            getView().setVisible(false, new String[]{GETOBJBYCONFIG_LABEL});
            return;
        }
        QFilter personScopeQFilter = activityAppService.getPersonScopeQFilter(filterJson);
        getView().setVisible(personScopeQFilter != null, new String[]{GETOBJBYCONFIG_LABEL});
    }


    /**
     * While waiting to start, the process and calibration buttons are hidden. Each of the three
     * buttons is then also hidden if the page permission says so.
     */
    private void setOpenBtnVisible() {
        Object activityStatusObj = getModel().getValue("activitystatus");
        String activityStatus = HRObjectUtils.isEmpty(activityStatusObj) ? "" : activityStatusObj.toString();
        if (HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus)) {
            getView().setVisible(false, new String[]{"openreviewprocess", "opencalibratesession"});
        }
        List<String> btnList = Lists.newArrayList("openreviewgroup", "openreviewprocess", "opencalibratesession");
        int hideBtnNum = 0;
        for (String btn : btnList) {
            if (activityFormService.isHideBtnByPagePerm(btn)) {
                getView().setVisible(false, new String[]{btn});
                hideBtnNum++;
            }
        }
        // Only buttons hidden by permission are counted. With status waiting to start and only
        // openreviewgroup lacking permission, the count is 1 and openinfopage stays visible.
        if (hideBtnNum == 3) {
            getView().setVisible(false, new String[]{"openinfopage"});
        }

    }

    /**
     * For records loaded from the database, the activity status check may hide the refresh button
     * through its callback and return true, which ends the method. Otherwise the button shows only
     * when the template has changed.
     */
    private void showRefreshVectorIfTemplateChange() {
        DynamicObject dataEntity = getModel().getDataEntity();
        if (dataEntity.getDataEntityState().getFromDatabase()) {
            boolean activityEnd = checkActivityStatus(getModel().getDataEntity().getPkValue(), () -> {
                getView().setVisible(false, new String[]{"refreshtmp_vectorap"});
            });
            if (activityEnd) {
                return;
            }
        }
        boolean templateChange = isTemplateChange();
        getView().setVisible(templateChange, new String[]{"refreshtmp_vectorap"});
    }

    /**
     * With no template the result is false. With one, the result is true when the template's
     * contentchangetime is null or differs from the copy stored on the activity. For example, a
     * template time of 10:05 against an activity time of 10:00 gives true.
     */
    private boolean isTemplateChange() {
        boolean templateChange = false;
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("activitytemplate");
        if (dynamicObject != null) {
            Date date = dynamicObject.getDate("contentchangetime");
            Date activityDate = dataEntity.getDate("contentchangetime");
            if ((date == null) || (!date.equals(activityDate))) {
                templateChange = true;
            }
        }
        return templateChange;
    }

    /**
     * Names the filter grid control that the filter-grid methods read, including
     * getFilterConditionStr before save.
     */
    @Override
    public String getFilterGridControlKey() {
        return "reviewperscopefilter";
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Passes the listed fields of the full data entity to setBizChanged before the page
        // closes.
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity (true),new String[]{"perscopefilter",
                "perscopefilter_tag","contentchangetime","dimensionctlstg","dimensionctlstg",
                "personscopectlstg","toolsctlstg","characteristic","enablestatus","lockstatus"});
        // selectstatus is added only when no activity template is set.
        if( !Objects.nonNull(getModel().getValue("activitytemplate")) ){
            FormBizChangeUtils.setBizChanged(getModel().getDataEntity (true),new String[]{"selectstatus"});
        }
    }

    /**
     * Looks up the review tool sub-page; a missing page id, a page that no longer exists or a
     * model without data all mean there is nothing to check. Otherwise the first outer tool row
     * whose tool is gone is removed, the sub-page is refreshed, an error names that tool, and true
     * is returned.
     */
    private boolean checkReviewToolSchemeData() {
        IFormView view = this.getView();
        String reviewToolPageId = (String) view.getPageCache().get("reviewToolPageId");
        if (StringUtils.isBlank(reviewToolPageId)) {
            return false;
        }
        IFormView toolView = view.getView(reviewToolPageId);
        if (toolView == null) {
            return false;
        }
        IDataModel toolViewModel = toolView.getModel();
        if (!toolViewModel.isDataLoaded()) {
            return false;
        }
        DynamicObject reviewTool = toolViewModel.getDataEntity(true);
        DynamicObjectCollection toolEntry = reviewTool.getDynamicObjectCollection("entryentity_outer");
        // Because the method returns at the first empty row, row always equals that row's index
        // when it is deleted.
        int row = 0;
        for (DynamicObject entry : toolEntry) {
            DynamicObject outerTool = entry.getDynamicObject("outer_tool");
            if (outerTool == null) {
                String toolName = entry.getString("toolname");
                String errorTips = MessageFormat.format(ResManager.loadKDString("{0}已被其他用户删除或禁用，请重新确认盘点工具。","ReviewActivityEdit_9","tdc-oatr-formplugin",new Object[0]), toolName);
                toolViewModel.deleteEntryRow("entryentity_outer", row);
                // Sends the sub-page's pending changes to the client so the removed row disappears
                // there.
                getView().sendFormAction(toolView);
                getView().showErrorNotification(errorTips);
                return true;
            } else {
                row++;
            }
        }
        return false;
    }

    /**
     * Saves the review tool scheme shown in the sub-page and keeps review objects consistent with
     * it. A new scheme is linked to the activity, given the default review group on every tool
     * row, and saved. For an existing scheme, outer tools removed since the last save are also
     * removed from every review object's evaluation rows.
     */
    private void dealReviewToolRelation() {
        IFormView view = this.getView();
        String reviewToolPageId = (String) view.getPageCache().get("reviewToolPageId");
        if (StringUtils.isBlank(reviewToolPageId)) {
            return;
        }
        IFormView toolView = view.getView(reviewToolPageId);
        if (toolView == null) {
            return;
        }
        DynamicObject reviewTool = toolView.getModel().getDataEntity(true);
        long activityId = this.getModel().getDataEntity().getLong("id");
        // An id of 0 marks a scheme that has never been saved.
        if (reviewTool.get("id").equals(0L)) {
            reviewTool.set("reviewactivity",activityId);
            DynamicObject defaultReviewGroup = reviewGroupService.queryDefaultReviewGroup(activityId);
            if (null != defaultReviewGroup) {
                long defaultReviewGroupId = defaultReviewGroup.getLong("id");
                // Each inner and outer tool row gets a new group row that points at the default
                // review group; if there is no default group, the rows are left as they are.
                DynamicObjectCollection entryEntityInnerTools = reviewTool.getDynamicObjectCollection("entryentity_inner");
                if (HRCollUtil.isNotEmpty(entryEntityInnerTools)) {
                    for (DynamicObject entryEntityInnerTool : entryEntityInnerTools) {
                        DynamicObjectCollection innerReviewGroup = entryEntityInnerTool.getDynamicObjectCollection("inner_reviewgroup");
                        DynamicObject newReviewGroup = innerReviewGroup.addNew();
                        newReviewGroup.set("fbasedataid", defaultReviewGroupId);

                    }
                }
                DynamicObjectCollection entryEntityOuterTools = reviewTool.getDynamicObjectCollection("entryentity_outer");
                if (HRCollUtil.isNotEmpty(entryEntityOuterTools)) {
                    for (DynamicObject entryEntityOuterTool : entryEntityOuterTools) {
                        DynamicObjectCollection outerReviewGroup = entryEntityOuterTool
                                .getDynamicObjectCollection("outer_reviewgroup");
                        DynamicObject newReviewGroup = outerReviewGroup.addNew();
                        newReviewGroup.set("fbasedataid", defaultReviewGroupId);

                    }
                }
            }
            reviewToolApplicationService.saveReviewTool(reviewTool);
        } else {
            // 删除外部工具
            DynamicObjectCollection outerToolCollection = reviewTool.getDynamicObjectCollection("entryentity_outer");
            // Collects the outer tool ids now on the page, to compare against the copy stored in
            // the database.
            List<Long> outerToolIds = outerToolCollection.stream()
                    .map(outer -> outer.getLong(PropUtils.getIdDot("outer_tool"))).collect(Collectors.toList());
            List<Long> deleteOuterToolIds = Lists.newArrayListWithExpectedSize(outerToolIds.size());
            DynamicObject reviewToolDataBase = reviewToolQueryService.getReviewToolByPkId(reviewTool.getPkValue());
            DynamicObjectCollection outerToolDataBase = reviewToolDataBase.getDynamicObjectCollection("entryentity_outer");
            // The difference is database minus page: stored [1,2,3] against page [1,3] gives [2]
            // to delete.
            outerToolDataBase.forEach(outerDataBase -> {
                long toolId = outerDataBase.getLong(PropUtils.getIdDot("outer_tool"));
                if (!outerToolIds.contains(toolId)) {
                    deleteOuterToolIds.add(toolId);
                }
            });
            // 删除盘点对象评估表中的被删除的外部工具
            DynamicObject[] reviewObjDOArr = reviewObjectService.getReviewObjByActivityId(activityId);
            for (DynamicObject reviewObj : reviewObjDOArr) {
                DynamicObjectCollection entryEntityEval = reviewObj.getDynamicObjectCollection("entryentity_eval");
                // Evaluation rows whose tool is in the delete list are dropped in memory; they are
                // written back inside the transaction below.
                entryEntityEval.removeIf(eval -> deleteOuterToolIds.contains(eval.getLong(PropUtils.getIdDot("evaltool"))));
            }
            //开启事务
            try (TXHandle txHandle = TX.required("dealReviewToolRelation")) {
                try {
                    // 更新工具方案
                    reviewToolApplicationService.saveReviewTool(reviewTool);
                    //数据更新
                    reviewObjectService.save(reviewObjDOArr);
                } catch (Exception e) {
                    // 事务异常回滚
                    log.error("dealReviewToolRelation error:", e);
                    txHandle.markRollback();
                    getView().showErrorNotification(ResManager.loadKDString("盘点工具关联更新失败，请重试。","ReviewActivityEdit_10","tdc-oatr-formplugin",new Object[0]));
                }
            }
        }
    }


    /**
     * The review plan can only be chosen once an admin org is set, because plan filtering depends
     * on it.
     */
    private void setReviewPlanEditable() {
        DynamicObject adminOrg = (DynamicObject) this.getModel().getValue("adminorg");
        getView().setEnable(!HRObjectUtils.isEmpty(adminOrg), new String[]{"reviewplan"});
    }

    /**
     * Only the organization picker is handled; its new selection is copied into the org entry.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        Control source=(Control)afterF7SelectEvent.getSource();
        String key = source.getKey();
        if(FIELD_KEY_ADFFMINORGSELECT.equals(key)){
            updateEntry(ENTRY_ADMINORGENTRY, ENTRY_FIELD_ADMINORGVID,key);
        }
    }

    /**
     * Reads the org ids from the picker's fbasedataid rows. An empty entry is rebuilt with one row
     * per selected org. Otherwise rows whose org is no longer selected are deleted, rows for newly
     * selected orgs are added, and rows without an org are left in place.
     */
    private void updateEntry(String entry, String field,String selectF7Name) {
        AbstractFormDataModel model=(AbstractFormDataModel)getModel();
        DynamicObjectCollection entityEntity = model.getEntityEntity(entry);
        DynamicObjectCollection adminOrgEntryDyCol=getModel().getDataEntity().getDynamicObjectCollection(selectF7Name);
        List<Long> orgIdList = Lists.newArrayListWithCapacity(adminOrgEntryDyCol.size());
        for (DynamicObject adminOrgEntryDy:adminOrgEntryDyCol) {
            DynamicObject dynamicObject = adminOrgEntryDy.getDynamicObject("fbasedataid");
            orgIdList.add(dynamicObject.getLong("id"));
        }
        // With an empty entry, deleteEntryData clears it and the rows are then built from scratch
        // in selection order.
        if (CollectionUtils.isEmpty(entityEntity)) {
            model.deleteEntryData(entry);
            int newEntryRowCount = adminOrgEntryDyCol.size();
            if (newEntryRowCount > 0) {
                int[] newEntryRow = model.batchCreateNewEntryRow(entry, newEntryRowCount);
                // The values are set between beginInit and endInit, and the data is then
                // explicitly marked as changed so that closing the page notices the edit.
                model.beginInit();
                for (int i = 0; i < adminOrgEntryDyCol.size(); i++) {
                    DynamicObject adminOrg = adminOrgEntryDyCol.get(i).getDynamicObject("fbasedataid");
                    model.setValue(field, adminOrg, newEntryRow[i]);
                }
                model.endInit();
                this.getView().updateView(entry);
                model.setDataChanged(Boolean.TRUE);
            }
        } else {
            //找出需要删除的行索引
            List<Integer> deleteIndex = new ArrayList<>(10);
            // Example: entry orgs [10, 20, none] with selection [20, 30] gives delete index [0];
            // the row without an org is not a candidate, and 30 is added below.
            for (int i = 0; i < entityEntity.size(); i++) {
                DynamicObject entryDyn = entityEntity.get(i);
                DynamicObject entryOrg = (DynamicObject) entryDyn.getDynamicObject(field);
                if (null != entryOrg) {
                    if (!orgIdList.contains(entryOrg.getLong("id"))) {
                        deleteIndex.add(i);
                    }
                }
            }
            int[] delIntArrays = deleteIndex.stream().mapToInt(idx -> idx).toArray();
            model.deleteEntryRows(entry, delIntArrays);
            //增加入参需要增加的行
            // Rows kept without an org have no id to compare.
            List<Long> entryOrgIdList=entityEntity.stream().filter((entryRow) -> entryRow.getDynamicObject(field) != null).map((entryRow) -> entryRow.getDynamicObject(field).getLong("id")).collect(Collectors.toList());
            List<Long> newOrgIdList=new ArrayList<>(orgIdList);
            // Selected ids already present in the entry are removed, so an org is never added
            // twice.
            newOrgIdList.removeAll(entryOrgIdList);
            if(HRCollUtil.isNotEmpty(newOrgIdList)){
                int newEntryRowCount=newOrgIdList.size();
                int[] newEntryRow=model.batchCreateNewEntryRow(entry,newEntryRowCount);
                for(int i=0;i<newEntryRowCount;i++){
                    Long adminOrgId=newOrgIdList.get(i);
                    // New rows are filled with the org id rather than the org object.
                    model.setValue(field, adminOrgId,newEntryRow[i]);
                }
            }
            // Updates the entry cache and then refreshes the entry on the view after the deletes
            // and inserts.
            model.updateEntryCache(entityEntity);
            this.getView().updateView(entry);
        }
    }
}
