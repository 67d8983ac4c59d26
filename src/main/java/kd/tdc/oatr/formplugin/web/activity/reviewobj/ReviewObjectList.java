package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumnGroup;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * The hooks below read the page context back from the show parameter's custom parameters on each
 * call. The only value this class writes back into them is correctSelectIds, which carries the
 * checked selection from beforeDoOperation to showFormRecommendTalent.
 */
public class ReviewObjectList extends HRCoreBaseList implements ReviewActivityDetailCommon {

    /**
     * 盘点活动应用服务，用于同步推荐人才至储备池
     */
    private final ReviewActivityApplicationService reviewApplicationService =
        (ReviewActivityApplicationService) ServiceFactory.getService(ReviewActivityApplicationService.class);


    /**
     * 盘点分组资源库访问助手
     */
    private static final HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");

    /**
     * 盘点对象资源库访问助手
     */
    private static final HRBaseServiceHelper REVIEWOBJECT_REPOSITORY = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 盘点活动资源库访问助手
     */
    private static final HRBaseServiceHelper ACTIVITYHELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 盘点对象服务，用于查询盘点对象及其删除状态
     */
    private static final ReviewObjectService reviewObjectService =
        (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);


    /**
     * Used only by the data-rule check in recommendation validation, to load the chosen review
     * objects through the current user's data-rule filter.
     */
    private final ReviewObjectQueryService reviewObjectQueryService =
        (ReviewObjectQueryService) ServiceFactory.getService(ReviewObjectQueryService.class);

    /**
     * 盘点活动查询服务，用于查询盘点活动相关信息
     */
    private static final ReviewActivityQueryService reviewActivityQueryService =
        (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);

    /**
     * 盘点分组服务
     */
    private static final ReviewGroupService reviewGroupService =
        (ReviewGroupService) ServiceFactory.getService(ReviewGroupService.class);

    /**
     * 权限外部服务，用于获取当前用户有权限的组织
     */
    private static final PermissionExternalService permissionExternalService =
        (PermissionExternalService) ServiceFactory.getService(PermissionExternalService.class);


	/**
	 * Resolves talent file ids to employee ids when the recommendation payload is built and when
	 * results are matched back to rows.
	 */
	private static final TalentFileQueryService talentFileQueryService = (TalentFileQueryService)ServiceFactory.getService(TalentFileQueryService.class);

    /**
     * 日志记录器，用于记录页面操作和异常信息
     */
    private static final Log logger  = LogFactory.getLog(ReviewObjectList.class);

    /**
     * Toolbar item keys hidden together once the activity has ended. This is the widest of the
     * four key lists and the only one that also holds joinreviewobj.
     */
    private static final String[] tblArray = new String[] {
        "addreviewobj", "importobjdata", "deleteobj", "tblterminate",
        "changegroup", "changeevaluator", "inviteempfilleval", "invitesuperiorfilleval",
        "tblimportdim", "tblexport", "joinreviewobj", "bartalentpool"
    };
    /**
     * Holds the same keys as tblArray except joinreviewobj. setButtonVisible always toggles it
     * opposite to joinreviewobj: hidden on the "notjoin" node, shown elsewhere.
     */
    private static final String[] tblJoinArray = new String[] {
        "addreviewobj", "importobjdata", "deleteobj", "tblterminate",
        "changegroup", "changeevaluator", "inviteempfilleval","bartalentpool",
        "invitesuperiorfilleval", "tblimportdim", "tblexport"
    };
    /**
     * Add, import and delete items, hidden when the list is opened with openKey oatr_reviewobject.
     */
    private static final String[] tblGroupArray = new String[] {
        "addreviewobj", "importobjdata", "deleteobj"
    };
    /**
     * Process items (terminate, evaluator and invitation, talent pool, dimension import), hidden
     * when the list is opened from either review group page.
     */
    private static final String[] tblProcessArray = new String[] {
        "tblterminate", "changeevaluator", "inviteempfilleval", "bartalentpool","invitesuperiorfilleval","tblimportdim"
    };


    /**
     * Builds the row restriction in four layers: a one-time status filter after a tree click, the
     * group filter, the activity filter and, when the user lacks permission on all orgs, a talent
     * file org filter. Example: groupId [11, 12] and activityId 5 give reviewgroup.id in (11, 12)
     * and reviewactivity.id = 5.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {

        // The base filters are added first, so the reviewstatus removal on the "notjoin" node can
        // also strip any status filter they contributed.
        super.setFilter(setFilterEvent);
        // 获得主界面参数
        FormShowParameter parameter = getView().getFormShowParameter();
        // The list is passed straight into an "in" filter, so the rows shown are exactly those
        // whose group id appears in it.
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // The tree sets this flag to "1"; it marks the first filter pass after a node was clicked.
        String isFinishInit = (String)parameter.getCustomParam("isFromTreeNodeClick");
        // 由左侧树节点点击打开时，按盘点状态过滤

        if (HRStringUtils.equals(isFinishInit, "1")) {
            // 状态为待启动、进行中-未校准、进行中-已校准、结束
            QFilter reviewStatusFilter =
                new QFilter("reviewstatus", "in",
                    Lists.newArrayList(ObjectStatusEnum.WAIT_START.getCode(),
                        ObjectStatusEnum.GOING_UNCHECK.getCode(),
                        ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()));
            // Limits rows to the four object statuses that filterContainerInit also sets as
            // defaults on the first common filter column.
            setFilterEvent.getQFilters().add(reviewStatusFilter);
            // Resetting the flag and caching the parameter makes later setFilter calls on this
            // page skip the status filter until the tree sets the flag to "1" again.
            parameter.setCustomParam("isFromTreeNodeClick", "0");
            getView().cacheFormShowParameter();
        }
        // 当前处于“未加入对象”这个节点
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            // 需要把状态筛选去掉
            setFilterEvent.getQFilters()
                .removeIf(filter -> HRStringUtils.equals(filter.getProperty(), "reviewstatus"));
            // 未加入对象的分组id为0
            groupIdList = Lists.newArrayList(0l);
        }
        // groupId集合过滤
        QFilter groupIdListQF = new QFilter("reviewgroup.id", "in", groupIdList);
        // At this point the "notjoin" node has already replaced the group list with [0] and
        // removed every reviewstatus filter, including one added earlier in this same call. The
        // group filter is added in every case, even when the incoming list is empty.
        setFilterEvent.getQFilters().add(groupIdListQF);
        Long activityId = (Long)parameter.getCustomParam("activityId");
        logger.info("ReviewObjectList setFilter activityId:{}", activityId);
        // Activity and org restrictions apply only for a non-null, non-zero activity id; otherwise
        // rows are limited by group alone.
        if (activityId != null && !activityId.equals(0L)) {
            QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
            setFilterEvent.getQFilters().add(activityIdQF);
            // Permission is looked up on oatr_reviewobject with a fixed permission item id. When
            // the user lacks all-org rights, rows are restricted to talent files whose org is in
            // the permitted list.
            HasPermOrgResult permOrgResult =
                    permissionExternalService.getAllPermOrgs("oatr_reviewobject", "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
                setFilterEvent.getQFilters().add(new QFilter("talentfile.org", "in", hasPermOrgs));
            }
        }


    }

    /**
     * 过滤器列表初始化界面
     *
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Adjusts the filter panel in three steps: status columns and combo items depend on
        // whether groupId is empty, company and admin org options come from the review objects
        // actually present, and group pages drop termination and superior-evaluation scheme
        // columns. The column lists are changed in place, and the step-2 options and step-3
        // removals are skipped when there is no activity id.
        super.filterContainerInit(args);
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        // 获得过滤器存储
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        // Columns are addressed by position, so this relies on the form's filter column order.
        // After remove(2), index 2 refers to the column that followed the removed one, and only
        // its first combo item is kept.
        if (CollectionUtils.isEmpty(groupIdList)) {
            commonFilterColumns.remove(0);
            schemeFilterColumns.remove(2);
            SchemeFilterColumn reviewStatusFilterColumn =
                (SchemeFilterColumn)schemeFilterColumns.get(2);
            List<ComboItem> comboItems = reviewStatusFilterColumn.getComboItems();
            reviewStatusFilterColumn.setComboItems(Lists.newArrayList(comboItems.get(0)));
        } else {
            // The defaults match the status filter that setFilter applies after a tree click. The
            // first combo item is then dropped from this common column and from the scheme column
            // at index 3.
            commonFilterColumns.get(0)
                .setDefaultValues(new Object[] {ObjectStatusEnum.WAIT_START.getCode(),
                    ObjectStatusEnum.GOING_UNCHECK.getCode(),
                    ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()});
            

            List<ComboItem> comboItems =
                ((CommonFilterColumn)commonFilterColumns.get(0)).getComboItems();
            comboItems.remove(0);
            

            SchemeFilterColumn reviewStatusFilterColumn =
                (SchemeFilterColumn)schemeFilterColumns.get(3);
            reviewStatusFilterColumn.getComboItems().remove(0);
            
        }
        // 初始化公司、行政组织的下拉框
        Set<ComboItem> comOrgComboItems = Sets.newHashSetWithExpectedSize(16);

        // Both sets start empty and are filled only from the review objects of this activity and
        // these groups, so the company and admin org drop-downs offer only orgs that appear in the
        // current list.
        Set<ComboItem> adminOrgComboItems = Sets.newHashSetWithExpectedSize(16);


        // The same substitution as in setFilter, so the options are drawn from the same group 0
        // rows that the list shows on this node.
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // 当前处于“未加入对象”这个节点
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            // 未加入对象的分组id为0
            groupIdList = Lists.newArrayList(0l);

        }

        // groupId集合过滤
        QFilter groupIdListQF = new QFilter("reviewgroup.id", "in", groupIdList);
        Long activityId = (Long)parameter.getCustomParam("activityId");
        logger.info("ReviewObjectList filterContainerInit activityId:{}", activityId);
        // Without an activity the method returns here, so company and admin org columns keep their
        // original options and group pages keep the termination columns.
        if (activityId == null || activityId.equals(0L)) {
            return;
        }
        QFilter activityIdQF = new QFilter("reviewactivity.id", "=", activityId);
        // Only company and adminorg are loaded; each object contributes at most one company item
        // and one admin org item, and an empty reference contributes none.
        DynamicObject[] reviewObjects = REVIEWOBJECT_REPOSITORY.query("company,adminorg",
            new QFilter[] {groupIdListQF, activityIdQF});
        for (DynamicObject reviewObject : reviewObjects) {

            ComboItem comOrgComboItem = new ComboItem();

            DynamicObject company = reviewObject.getDynamicObject("company");
            if (!HRObjectUtils.isEmpty(company)) {
                comOrgComboItem
                    .setCaption(new LocaleString(reviewObject.getString("company.name")));

                // The item value is the org id as a string while the caption is its name, so
                // choosing an option filters by id.
                comOrgComboItem.setValue(reviewObject.getString("company.id"));
                comOrgComboItem.setDisable(false);

                comOrgComboItem.setItemVisible(true);

                comOrgComboItems.add(comOrgComboItem);
            }

            ComboItem adminOrgComboItem = new ComboItem();
            DynamicObject adminorg = reviewObject.getDynamicObject("adminorg");
            if (!HRObjectUtils.isEmpty(adminorg)) {
                adminOrgComboItem
                    .setCaption(new LocaleString(reviewObject.getString("adminorg.name")));

                adminOrgComboItem.setValue(reviewObject.getString("adminorg.id"));
                adminOrgComboItem.setDisable(false);

                adminOrgComboItem.setItemVisible(true);

                adminOrgComboItems.add(adminOrgComboItem);
            }
        }
        // Only the columns on company.name and adminorg.name receive the collected options; the
        // cast assumes these two are base-data filter columns.
        for (FilterColumn filterColumn : commonFilterColumns) {

            if (HRStringUtils.equals("company.name", filterColumn.getFieldName())) {
                ((CommonBaseDataFilterColumn)filterColumn)
                    .setComboItems(Lists.newArrayList(comOrgComboItems));
            } else if (HRStringUtils.equals("adminorg.name", filterColumn.getFieldName())) {
                ((CommonBaseDataFilterColumn)filterColumn)
                    .setComboItems(Lists.newArrayList(adminOrgComboItems));
            }

        }

        // Both review group pages hide the termination reason, termination description and
        // superior evaluator filters.
        String openKey = (String)parameter.getCustomParam("openKey");
        if (HRStringUtils.equals(openKey, "oatr_reviewgroup")
            || HRStringUtils.equals(openKey, "oatr_colreviewgroup")) {
            List<String> removeKeys = new ArrayList<String>(10);
            removeKeys.add("termreviewreson");
            removeKeys.add("termreviewrsndesc");
            removeKeys.add("supereval");
            List<FilterColumn> filterColumns = args.getSchemeFilterColumns();
            // Matching uses contains, so a field such as "termreviewreson.name" is removed by the
            // key "termreviewreson".
            filterColumns.removeIf(filterColumn1 -> {
                String fieldName = filterColumn1.getFieldName();
                for (String removeKey : removeKeys) {
                    if (fieldName.contains(removeKey)) {
                        return true;
                    }
                }
                return false;
            });
        }

        // Logs the built options as JSON so the filter contents can be checked per activity.
        logger.info("ReviewObjectList init comOrgComboItems: {}",
            SerializationUtils.toJsonString(comOrgComboItems));
        logger.info("ReviewObjectList init adminOrgComboItems: {}",
            SerializationUtils.toJsonString(adminOrgComboItems));
    }

    /**
     * 在生成列表之前处理：冻结编号、姓名、头像列；未分组或分组页面时移除部分列
     * 
     * @param args 之前事件参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        List<IListColumn> listColumns = args.getListColumns();
        // Only the number, name and person.headsculpture columns are frozen; every other column
        // keeps its default.
        for (IListColumn listColumn : listColumns) {
            if (!"number".equals(listColumn.getListFieldKey())
                && !"name".equals(listColumn.getListFieldKey())
                && !HRStringUtils.equals("person.headsculpture", listColumn.getListFieldKey())) {
                continue;
            }
            listColumn.setFixed(true);
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        List<Long> groupIdList = (List<Long>)parameter.getCustomParam("groupId");
        String openPage = (String)parameter.getCustomParam("openKey");
        // An empty group list, or either review group page, hides group-specific data: five
        // columns, two dynamic text columns and four column groups.
        if (CollectionUtils.isEmpty(groupIdList) || HRStringUtils.equals(openPage, "oatr_reviewgroup")
            || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            IListColumn errorMsgContent = args.getListColumn("errormsg");// 错误原因
            IListColumn reviewGroup = args.getListColumn("reviewgroup.name");// 组别
            IListColumn termReviewReson = args.getListColumn("termreviewreson.name");// 终止原因
            IListColumn termReviewRsnDesc = args.getListColumn("termreviewrsndesc");// 其他终止原因说明
            IListColumn superEval = args.getListColumn("supereval.name");
            List<IListColumn> columns = args.getListColumns();
            // The columns are looked up by key first and then removed from the same list that the
            // args return.
            columns.remove(errorMsgContent);
            columns.remove(reviewGroup);
            columns.remove(termReviewReson);
            columns.remove(termReviewRsnDesc);
            columns.remove(superEval);
            List<DynamicTextListColumn> dynamicTextListColumns = args.getDynamicTextListColumns();
            dynamicTextListColumns.forEach(dynamicTextListColumn -> {
                if ("employeeeval".equals(dynamicTextListColumn.getKey())
                    || "superioreval".equals(dynamicTextListColumn.getKey())) {
                    // The employee and superior evaluation dynamic columns are hidden rather than
                    // removed; setVisible takes an int here.
                    dynamicTextListColumn.setVisible(0);
                }
            });
            //分组列表移除校准最终结果、最终结果、原校准最终结果等列组
            List<ListColumnGroup> listGroupColumns = args.getListGroupColumns();
            List<String> removeGroupKey = new ArrayList<String>(10);
            removeGroupKey.add("calibratefinal");// 校准最终结果
            removeGroupKey.add("calibrateresult");// 最终结果
            removeGroupKey.add("calibrateresultbefore");// 原校准最终结果
            removeGroupKey.add("associateeval");
            // Column groups are removed by key, and any group whose key is not in the list stays.
            listGroupColumns.removeIf(groupColumn -> {
                return removeGroupKey.contains(groupColumn.getKey());
            });
        }

    }

    /**
     * 页面数据加载完成后，处理按钮可见状态
     * @param e 事件参数
     */

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Button visibility is recalculated after each data binding, so activity status and node
        // changes show up on refresh.
        setButtonVisible();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The check comes from ReviewActivityDetailCommon. A false result cancels the click, so
        // the operation bound to that toolbar item does not start.
        if (!reviewObjListOpCheckCollaboratorPerm(getView(), itemKey)) {
            evt.setCancel(true);
        }
    }

    /**
     * 在执行操作前进行参数校验和状态检查
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Checks run in a fixed order, and any failing check returns or cancels: activity
        // existence, collaborator group rights for delete and terminate, org rights for delete,
        // group-0 existence, the recommendtalent pre-check, per-operation status rules and the
        // previewmap rule.
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate)args.getSource();
        OperateOption option = operate.getOption();
        String operateKey = operate.getOperateKey();
        IListView listView = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        FormShowParameter parameter = getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        // Only activitystatus is loaded; later status checks compare this value against
        // ActivityStatusEnum codes.
        DynamicObject actDynamicObject = ACTIVITYHELPER.queryOriginalOne("activitystatus", activityId);
        // A missing activity cancels every operation on this list before any other check runs.
        if (actDynamicObject == null) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewObjectList_4",
                    "tdc-oatr-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        String activityStatus = actDynamicObject.getString("activitystatus");
        String collaborationFlag = (String)getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // In collaboration mode, delete and terminate need the current user to be an active
        // collaborator (colstatus "1") on every group the selected objects belong to.
        if (HRStringUtils.equals("1", collaborationFlag)
            && (HRStringUtils.equals("delete", operateKey) || HRStringUtils.equals("terminate", operateKey))) {
                // 获取活动id
                Long actId = getActivityLongId(getView());
                // 获取当前登录人id
                long currUserId = RequestContext.get().getCurrUserId();
                QFilter userQFilter = new QFilter("entryentity.collaborator", "=", currUserId);
                QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
                QFilter activityQF = new QFilter("reviewactivity.id", "=", actId);
                DynamicObject[] reviewObjects = REVIEWOBJECT_REPOSITORY.query("reviewgroup",
                        new QFilter[] { new QFilter("id", "in", selectedRows.getPrimaryKeyValues()) });
                // The selected objects are collapsed to their distinct group ids, which are then
                // matched against the groups the user may collaborate on.
                Set<Long> reviewGroupIdSet = Arrays.stream(reviewObjects)
                        .map(reviewObject1 -> reviewObject1.getLong("reviewgroup.id"))
                        .collect(Collectors.toSet());
                QFilter idQF = new QFilter("id", "in", reviewGroupIdSet);
                DynamicObject[] reviewGroups = REVIEWGROUP_REPOSITORY.query("id",
                        new QFilter[] { userQFilter, statusQFilter, activityQF, idQF });
                // The counts differ when any group is not returned. Example: selected objects in
                // groups {11, 12} with only 11 returned gives 2 vs 1, so the operation is
                // cancelled.
                if (reviewGroupIdSet.size() != reviewGroups.length) {
                    getView().showConfirm(
                        ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0",
                            "tdc-oatr-formplugin"),
                        MessageBoxOptions.None);
                    args.setCancel(true);
                    return;
                }
        }
        // Delete first passes the page context to the option through setOptionParam, then checks
        // org permission on the activity entity, which is oatr_colreviewactivity in collaboration
        // mode.
        if (HRStringUtils.equals("delete", operateKey)) {
            setOptionParam(getView(), option);
            String entityNum = "oatr_reviewactivity";
            if (HRStringUtils.equals((String)getView().getFormShowParameter().getCustomParam("collaboration_flag")
                , "1")) {
                entityNum = "oatr_colreviewactivity";
            }

            String permit = "47150e89000000ac";
            HasPermOrgResult result =
                PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    "32J2T2KEXE6T", entityNum, permit);
            // With partial org rights, delete is cancelled when the activity's create org is not
            // among the permitted orgs; a missing activity row passes this check.
            if (!result.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = result.getHasPermOrgs();
                DynamicObject activity = ACTIVITYHELPER.queryOne("createorg.id",
                    new QFilter[]{new QFilter("id", "=", activityId)});
                if (activity != null && !hasPermOrgs.contains(activity.getLong("createorg.id"))) {
                    getView().showConfirm(
                        ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_1",
                            "tdc-oatr-formplugin"),
                        MessageBoxOptions.None);
                    args.setCancel(true);
                    return;
                }
            }
        }

        // Operations that run the group-0 existence check below; recommendtalent has its own check
        // with per-row messages.
        Set<String> operateKeys =
            Sets.newHashSet("delete", "terminate", "donothing_changegroup",
                "donothing_changeevaluator", "donothing_inviteempfilleval",
                "donothing_invitesuperiorfilleval");
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // 查询选中盘点对象的分组，用于存在性校验
        DynamicObject[] reviewObjects = REVIEWOBJECT_REPOSITORY.query("reviewgroup",
            new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        // Counts selected objects whose group id is 0, only for the operations above and only
        // outside the "notjoin" node, where group 0 is normal.
        int i = 0;
        Map<Long, DynamicObject> reviewObjectOfIds =
            Maps.newHashMapWithExpectedSize(reviewObjects.length);
        // The map from id to row feeds isExistReviewObj; rows not returned by the query are absent
        // from it and do not add to the count.
        for (DynamicObject reviewObject : reviewObjects) {
            if (reviewObject != null) {
                reviewObjectOfIds.put(reviewObject.getLong("id"), reviewObject);
                if (operateKeys.contains(operateKey) && !HRStringUtils.equals(nodeId, "notjoin")) {// 当前在未加入对象列表中，不进行数据校验
                    if (HRStringUtils.equals(reviewObject.getLong("reviewgroup.id") + "", "0")) {
                        i = i + 1;// 存在性校验
                    }
                }
            }
        }
        // Cancels only when every selected row has group 0. Example: 3 selected with 2 in group 0
        // gives i = 2, which is not 3, so the operation goes on.
        if (operateKeys.contains(operateKey) && selectedRows.size() == i && i > 0) {
            getView().showErrorNotification(
                ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewActivityColList_3",
                    "tdc-oatr-formplugin"));
            args.setCancel(true);
            return;
        }
        // 推荐至储备池操作，增加存在性校验
        if (HRStringUtils.equals("recommendtalent", operateKey)) {
            // A non-empty flag marks the second pass started from closedCallBack; its validation
            // happens in afterDoOperation, so the checks here are skipped.
            String syncRecommendTalent = option.getVariableValue("syncRecommendTalent", "");
            if (!HRStringUtils.isEmpty(syncRecommendTalent)) {
                return;
            }
            // Does not cancel: it stores the usable ids and tells the user which rows no longer
            // exist.
            isExistReviewObj(selectedRows, reviewObjectOfIds);
        }

        switch (operateKey) {
            case "importobjdata": {
                // Adding objects by import is allowed only while the activity is waiting to start
                // or in progress; otherwise the list is refreshed and the import is cancelled.
                if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                    && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    String errorMsg = ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。",
                            "ReviewActivityList_2", "tdc-oatr-formplugin");
                    getView().showErrorNotification(errorMsg);
                    getView().invokeOperation("refresh");
                    args.setCancel(true);
                }
                break;
            }
            case "terminate": {
                // 终止操作请求转发
                args.setCancel(true);
                ListSelectedRowCollection listSelectedData = getSelectedRows();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                DynamicObject[] reviewObjs =
                        REVIEWOBJECT_REPOSITORY.query("reviewactivity.activitystatus,reviewstatus",
                                new QFilter[] { new QFilter("id", "in", primaryKeyValues) });
                // If none of the selected objects is found, an error is shown and the modal does
                // not open.
                if (reviewObjs.length == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                            "ReviewActivityList_1", "tdc-oatr-formplugin"));
                    break;
                }
                // 校验活动状态为“待启动”或“进行中”，才能终止盘点
                if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                        && !HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    String errorMsg =
                            ResManager.loadKDString("盘点活动状态为“进行中”，才能终止盘点。", "ReviewObjectStopValidator_0", "tdc-oatr-opplugin");
                    getView().showErrorNotification(errorMsg);
                    getView().invokeOperation("refresh");
                    break;
                }
                // Counts objects whose status is outside the three terminable statuses. Only an
                // all-unterminable selection is blocked; for example 3 rows with one in END give j
                // = 1 and the modal still opens.
                int j = 0;
                for (DynamicObject reviewObj : reviewObjs) {
                    String reviewStatus = reviewObj.getString("reviewstatus");
                    if ((!HRStringUtils.equals(reviewStatus, ObjectStatusEnum.WAIT_START.getCode())
                            && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_UNCHECK.getCode())
                            && !HRStringUtils.equals(reviewStatus, ObjectStatusEnum.GOING_CHECK.getCode()))) {
                        j = j + 1;
                    }
                }
                // 校验盘点状态为“待启动、进行中-未校准、进行中-已校准”，才能终止盘点
                if (j == reviewObjs.length) {
                    String errorMsg = ResManager.loadKDString("盘点状态必须是“待启动、进行中-未校准、进行中-已校准”才能终止盘点。",
                            "ReviewObjectStopValidator_1", "tdc-oatr-opplugin");
                    getView().showErrorNotification(errorMsg);
                    getView().invokeOperation("refresh");
                    break;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("oatr_terminateobject");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The modal receives the selected ids, the activity, the groups of the selected
                // objects and the collaboration flag.
                formShowParameter.setCustomParam("id", primaryKeyValues);
                formShowParameter.setCustomParam("activityId", activityId);
                // 盘点对象对应的分组id
                Set<Long> reviewGroupIdSet =
                        Arrays.stream(reviewObjects).map(reviewObject1 -> reviewObject1.getLong("reviewgroup.id"))
                                .collect(Collectors.toSet());
                formShowParameter.setCustomParam("reviewGroupIdSet", reviewGroupIdSet);
                formShowParameter.setCustomParam("collaboration_flag",
                        getView().getFormShowParameter().getCustomParam("collaboration_flag"));
                getView().showForm(formShowParameter);
                break;
            }
            case "import_dim_result": {
                // Dimension results can only be imported while the activity is in progress.
                if (!HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能导入。",
                            "ReviewObjectList_6", "tdc-oatr-formplugin"));
                    args.setCancel(true);
                }
                break;
            }
            case "import_evaluation_result": {
                // Evaluation results may be imported while the activity is waiting to start or in
                // progress; any other status cancels.
                if (HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())
                        || HRStringUtils.equals(activityStatus, ActivityStatusEnum.GOING.getCode())) {
                    break;
                }
                getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中”，才能导入。",
                        "ReviewObjectList_6", "tdc-oatr-formplugin"));
                args.setCancel(true);
                break;
            }
            default:
                break;
        }
        // Checked after the switch, so the grid preview is refused for an activity that has not
        // started, whatever happened in the switch.
        if (HRStringUtils.equals(operateKey, "previewmap")
                && HRStringUtils.equals(activityStatus, ActivityStatusEnum.WAIT_START.getCode())) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请先启动活动，才能查看宫格分布。", "ReviewObjectList_8", "tdc-oatr-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 操作
     * 执行成功后的处理逻辑
     * @param afterDoOperationEventArgs 操作执行后的事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A null result becomes an empty list, so the previewmap branch below does not run.
        List<Object> successPkIds = operationResult == null ? Lists.newArrayListWithCapacity(0)
                : operationResult.getSuccessPkIds();
        // 推荐至储备池操作
        if (HRStringUtils.equals(opKey, "recommendtalent")) {
            // For recommendtalent the option tells the two passes apart: "1" means the payload
            // came back from the modal and should be synced, anything else opens the modal.
            FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            OperateOption option = operate.getOption();
            String syncRecommendTalent = option.getVariableValue("syncRecommendTalent", "");
            if (HRStringUtils.equals(syncRecommendTalent, "1")) {
                String recommendTalentData = option.getVariableValue("recommendTalentData", "");
                if (HRStringUtils.isEmpty(recommendTalentData)) {
                    return;
                }
                // The payload is deserialized into a list of maps, and allSize is taken before
                // validation because the validators remove failing entries from this same list in
                // place. Only the remaining entries are synced, and the result message counts
                // against the original size.
                List<Map<String, Object>> recommendTalentInfo =
                        (List<Map<String, Object>>) SerializationUtils.fromJsonString(recommendTalentData, List.class);
                //  推荐的总条数
                int allSize = recommendTalentInfo.size();
                // 校验推荐至储备池数据有效性
                List<String> validateErrorInfo = validateRecommendTalentData(recommendTalentInfo);
                // 执行同步推荐至储备池操作
                Map<String, Object> recommendResult = doSyncRecommendTalent(recommendTalentInfo);
                // 显示同步推荐结果
                showSyncRecommendTalentResult(allSize, recommendTalentInfo, recommendResult, validateErrorInfo);
            } else {
                // First pass: opens the recommendation modal for the ids that isExistReviewObj
                // stored.
                showFormRecommendTalent();
            }
        }
        // The preview opens only when at least one object passed the operation; the default result
        // message is suppressed in favour of the modal.
        if (HRStringUtils.equals(opKey, "previewmap") && !CollectionUtils.isEmpty(successPkIds)) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("oatr_previewmap");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("activityId",
                    getView().getFormShowParameter().getCustomParam("activityId"));
            // 选中盘点对象id
            Object[] primaryKeyValues = ((BillList) this.getView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
            List<Long> reviewObjIds = Arrays.stream(primaryKeyValues).map(key -> Long.parseLong(String
                    .valueOf(key))).collect(Collectors.toList());

            List<Long> successReviewObjIds = successPkIds.stream().map(id -> Long.parseLong(id.toString()))
                    .collect(Collectors.toList());
            formShowParameter.setCustomParam("selectReviewObjIds", reviewObjIds);
            formShowParameter.setCustomParam("successReviewObjIds", successReviewObjIds);
            this.getView().showForm(formShowParameter);
        }

    }

    // 监听回调返回值，处理推荐容错
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The action id matches the CloseCallBack registered in showFormRecommendTalent.
        if (HRStringUtils.equals(actionId, "recommendTalent")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> recommendTalentInfo = (List<Map<String, Object>>)returnData;
                // 将回调返回的推荐信息，塞入到操作的参数里，然后执行推荐至储备池的操作
                if (CollectionUtils.isEmpty(recommendTalentInfo)) {
                    return;
                }
                // A new option carries the modal's rows as JSON with the flag set to "1", so the
                // re-invoked recommendtalent skips the pre-checks and afterDoOperation syncs it. A
                // null or empty return does nothing.
                OperateOption option = OperateOption.create();
                String recommendTalentInfoString = SerializationUtils.toJsonString(recommendTalentInfo);
                option.setVariableValue("recommendTalentData", recommendTalentInfoString);
                option.setVariableValue("syncRecommendTalent", "1");
                getView().invokeOperation("recommendtalent", option);
            }
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The click handler checks collaborator rights and the row's existence, then opens a
        // talent portrait for clicks on the name column only.
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();// 列表超链接事件参数
        ListSelectedRow currentRow = event.getCurrentRow();// 获取当前行
        Object pk = currentRow.getPrimaryKeyValue();

        // In collaboration mode the clicked object's group must be an active collaboration group
        // of the current user in this activity. A null or zero activity id returns without
        // cancelling.
        if (HRStringUtils.equals(
            (String)getView().getFormShowParameter().getCustomParam("collaboration_flag"), "1")) {
            QFilter userQFilter =
                new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
            QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
            FormShowParameter parameter = getView().getFormShowParameter();
            Long activityId = (Long)parameter.getCustomParam("activityId");
            if (activityId == null || activityId.equals(0L)) {
                return;
            }
            QFilter activityQF = new QFilter("reviewactivity.id", "=", activityId);
            DynamicObject reviewObject = reviewObjectService.getReviewObject((Long)pk);
            Long groupId = reviewObject.getLong("reviewgroup.id");
            // 未加入对象的分组id为0，不校验分组权限
            if (0L != groupId) {
                // Group 0 is skipped above, so objects on the "notjoin" node need no group rights.
                QFilter idQF = new QFilter("id", "=", groupId);
                if (!REVIEWGROUP_REPOSITORY
                    .isExists(new QFilter[] {userQFilter, statusQFilter, activityQF, idQF})) {

                    String errContent = ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                        "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin");
                    getView().showErrorNotification(errContent);
                    args.setCancel(true);
                    return;
                }
            }
        }
        // 当前所在节点标识
        FormShowParameter parameter = getView().getFormShowParameter();
        String nodeId = (String)parameter.getCustomParam("nodeId");
        // 查询当前行盘点对象的分组
        DynamicObject reviewObject = REVIEWOBJECT_REPOSITORY.queryOne("reviewgroup", pk);
        // 不在“未加入对象”节点时，分组id为0表示数据已不存在
        if (!HRStringUtils.equals(nodeId, "notjoin") && reviewObject != null) {

            // Outside the "notjoin" node, a group id of 0 means the row no longer belongs to a
            // group, so the click is cancelled with a tip.
            if (HRStringUtils.equals(reviewObject.getLong("reviewgroup.id") + "", "0")) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                    "ReviewActivityColList_3", "tdc-oatr-formplugin"));
                // 注意，这里需要将单据点击事件取消掉
                args.setCancel(true);
                return;
            }
        }
        // The base handler runs first and then the click is cancelled, so the default bill form
        // does not open and the portrait is shown instead.
        if (HRStringUtils.equals(args.getFieldName(), "name")) {
            super.billListHyperLinkClick(args);
            // 注意，这里需要将单据点击事件取消掉
            args.setCancel(true);

            HashMap<String, Object> customParamMap = Maps.newHashMap();
            Object focusRowPkId = getFocusRowPkId();

            // 查询盘点对象关联人才档案的人员和雇员
            DynamicObject fileDy = REVIEWOBJECT_REPOSITORY.queryOne(
                "talentfile.person,talentfile.employee,",
                
                Long.parseLong(String.valueOf(focusRowPkId)));
            // The review object is reloaded for its talent file person and employee; a missing
            // object shows a tip and stops.
            if (fileDy == null) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                    "ReviewActivityColList_3", "tdc-oatr-formplugin"));
                return;
            }

            // The portrait call takes the employee, the person and a fixed scene number.
            customParamMap.put("employee", fileDy.getLong("talentfile.employee_id"));
            customParamMap.put("person", fileDy.getLong("talentfile.person.id"));
            customParamMap.put("sceneNumber", "OATR_1010_S");
            logger.info("ReviewObjectList billListHyperLinkClick customParamMap:{}",
                customParamMap);
            // The hrti service returns a form parameter on success, which is shown as is;
            // otherwise its message is shown as an error.
            HRMServiceResult hrmServiceResult = (HRMServiceResult)HRMServiceHelper.invokeHRMPService("hrti",
                "IHRTIService", "showTalentPortrait", new Object[] {customParamMap});
            if (hrmServiceResult.isSuccess()) {
                getView().showForm((FormShowParameter)hrmServiceResult.getReturnData());
            } else {
                getView().showErrorNotification(hrmServiceResult.getMessage());
            }
        }
    }

    /**
     * 设置按钮可见性：活动结束时隐藏全部按钮；“未加入对象”节点只显示加入按钮；
     * 分组页面隐藏流程按钮，盘点对象页面隐藏添加、导入、删除盘点对象按钮
     */
    private void setButtonVisible() {
        // Later setVisible calls override earlier ones, so the order matters. Example: on the
        // "notjoin" node of a group page, joinreviewobj is shown, tblJoinArray and tblProcessArray
        // are hidden, and the preview and export items are hidden.
        FormShowParameter parameter = getView().getFormShowParameter();
        Long activityId = (Long)parameter.getCustomParam("activityId");
        // Without an activity no button is changed.
        if (activityId == null || activityId.equals(0L)) {
            return;
        }

        String nodeId = (String)parameter.getCustomParam("nodeId");
        String openPage = (String)parameter.getCustomParam("openKey");
        // 盘点结束：隐藏所有按钮
        if (reviewActivityQueryService.getReviewActivityEnd(activityId)) {
            // An ended activity hides tblArray, but the preview and export items below still
            // follow the node and page rules.
            getView().setVisible(Boolean.FALSE, tblArray);
        } else {
            // On the "notjoin" node joinreviewobj is the only item of tblArray left visible;
            // elsewhere it is hidden and the other items are shown.
            if (HRStringUtils.equals(nodeId, "notjoin")) {
                getView().setVisible(Boolean.TRUE, new String[] {"joinreviewobj"});
                getView().setVisible(Boolean.FALSE, tblJoinArray);
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"joinreviewobj"});
                getView().setVisible(Boolean.TRUE, tblJoinArray);
            }
            // 盘点分组隐藏按钮
            if (HRStringUtils.equals(openPage, "oatr_reviewgroup")
                || HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
                // Group pages hide the process items. The oatr_reviewobject page hides add, import
                // and delete and shows changegroup.
                getView().setVisible(Boolean.FALSE, tblProcessArray);
            } else if (HRStringUtils.equals(openPage, "oatr_reviewobject")) {
                // 盘点对象
                getView().setVisible(Boolean.FALSE, tblGroupArray);
                getView().setVisible(Boolean.TRUE, new String[] {"changegroup"});
            }
        }
        /**
         * 宫格分布在“未加入对象”节点及分组页面隐藏，其余情况显示
         */
        if (!HRStringUtils.equals(nodeId, "notjoin") && !HRStringUtils.equals(openPage, "oatr_reviewgroup")
                && !HRStringUtils.equals(openPage, "oatr_colreviewgroup")) {
            // The grid preview is shown only outside the "notjoin" node and outside both group
            // pages.
            getView().setVisible(Boolean.TRUE, new String[]{"tblpreviewmap"});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"tblpreviewmap"});
        }
        // The list export item is hidden only on the "notjoin" node.
        if (HRStringUtils.equals(nodeId, "notjoin")) {
            getView().setVisible(Boolean.FALSE, new String[]{"tblexport_from_list_hr"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"tblexport_from_list_hr"});
        }
    }

    /**
     * 存在性校验
     * 
     * @param selectedRows 列表选中行
     * @param reviewObjectOfIds 盘点对象id与盘点对象的映射关系
     */
    private void isExistReviewObj(ListSelectedRowCollection selectedRows,
        Map<Long, DynamicObject> reviewObjectOfIds) {
        // Rows are split into usable ids and the names of rows that are missing or in group 0.
        // Example: A in group 5, B missing and C in group 0 give correctSelectIds [A] and the
        // names "B、C".
        List<Long> correctSelectIds = Lists.newArrayListWithExpectedSize(selectedRows.size());
        StringBuilder notExistObjName = new StringBuilder();
        String comma = ResManager.loadKDString("、", "ReviewObjectList_1", "tdc-oatr-formplugin");
        selectedRows.forEach(row -> {
            Object pkId = row.getPrimaryKeyValue();
            DynamicObject existReviewObj = reviewObjectOfIds.get(Long.valueOf(pkId.toString()));
            // 盘点对象不存在 || 盘点对象的分组id为0
            if (existReviewObj == null || existReviewObj.getLong("reviewgroup.id") == 0L) {
                // Every name is followed by the separator; the trailing one is cut off below by
                // its length.
                notExistObjName.append(row.getName()).append(comma);
            } else {
                correctSelectIds.add(Long.valueOf(pkId.toString()));
            }
        });
        // The usable ids are stored as a JSON string on the show parameter, and
        // showFormRecommendTalent passes that string on to the modal. An empty selection stores an
        // empty list.
        this.getView().getFormShowParameter().setCustomParam("correctSelectIds",
            SerializationUtils.toJsonString(correctSelectIds));
        // 弹框提示，数据不存在
        if (!HRStringUtils.isEmpty(notExistObjName.toString())) {
            // The tip appears only when at least one row was rejected; the usable rows still go on
            // to the modal.
            getView().showTipNotification(
                ResManager.loadKDString("“{0}”数据已不存在，可能被其他人删除了。", "ReviewObjectList_0",
                    "tdc-oatr-formplugin",
                    new Object[] {
                        notExistObjName.substring(0, notExistObjName.length() - comma.length())}));
        }
    }

    /**
     * 展示推荐至储备池表单
     */
    private void showFormRecommendTalent() {

        FormShowParameter reviewObjShowParameter = getView().getFormShowParameter();
        Object activityId = reviewObjShowParameter.getCustomParam("activityId");
        Object collaborationFlag = reviewObjShowParameter.getCustomParam("collaboration_flag");
        Object createOrg = reviewObjShowParameter.getCustomParam("createorg");

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_recommendtalent");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes on the JSON string stored by isExistReviewObj, not the list's current selection.
        formShowParameter.setCustomParam("reviewObjectIds",
            reviewObjShowParameter.getCustomParam("correctSelectIds"));

        formShowParameter.setCustomParam("createorg", createOrg);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setCustomParam("collaboration_flag", collaborationFlag);

        // The "recommendTalent" action id routes the modal's returned rows to closedCallBack.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "recommendTalent"));
        getView().showForm(formShowParameter);
    }

    /**
     * 校验推荐至储备池数据有效性
     * 
     * @param recommendTalentInfo 推荐数据信息
     * @return 校验不通过的错误信息
     */
    @SuppressWarnings("unchecked")
    private List<String> validateRecommendTalentData(List<Map<String, Object>> recommendTalentInfo) {
        // The deletion check iterates a copy, because both validators remove failing entries from
        // recommendTalentInfo itself. Deletion errors come first in the result, then data-rule
        // errors.
        List<Map<String, Object>> validateData = new ArrayList<>(recommendTalentInfo);
        // （1）验证盘点对象是否已经删除
        List<String> deleteErrorRecommendInfo = validateReviewObjIsDelete(recommendTalentInfo, validateData);
        // （2）推荐操作，验证是否有数据范围权限
        List<String> dataRuleErrorRecommendInfo = validateRecommendOpDataRule(recommendTalentInfo, validateData);
        // 将错误信息放入一个集合中，在显示的时候，展示前面
        List<String> errorRecommendInfo =
            new ArrayList<>(deleteErrorRecommendInfo.size() + dataRuleErrorRecommendInfo.size());
        errorRecommendInfo.addAll(deleteErrorRecommendInfo);
        errorRecommendInfo.addAll(dataRuleErrorRecommendInfo);
        return errorRecommendInfo;
    }

    /**
     * Entries still present after the deletion check are tested against the user's data rule on
     * oatr_reviewobject; entries whose object is not visible through that rule get an error and
     * are removed.
     */
    private List<String> validateRecommendOpDataRule(List<Map<String, Object>> recommendData,
        List<Map<String, Object>> validateData) {
        List<String> errorInfo = Lists.newArrayListWithExpectedSize(recommendData.size());
        // 已经验证删除的数据，不再验证数据范围权限
        // 获取前台传递的所有盘点对象id集合
        List<Long> reviewObjectIdList = recommendData.stream()
            .map(data -> Long.valueOf(data.get("reviewObjectId").toString())).distinct()
            .collect(Collectors.toList());

        // The app id is looked up from the form number and, with a fixed permission item id,
        // yields the data-rule filter.
        String appId = BizAppServiceHelp.getAppIdByFormNum("oatr_reviewobject");
        QFilter dataRuleFilter =
            PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), appId,
                "oatr_reviewobject", "3G8MBW3LXPID");
        DynamicObject[] reviewObjs = reviewObjectQueryService
            .listReviewObjectDataWithFilter(reviewObjectIdList, Collections.singletonList(dataRuleFilter));
        // An empty query result is turned into an empty array, so every remaining entry fails the
        // rule check.
        if (HRArrayUtils.isEmpty(reviewObjs)) {
            reviewObjs = new DynamicObject[0];
        }
        // 将有权限的所有盘点对象放入一个集合中
        List<Long> hasPermReviewObjIds =
            Arrays.stream(reviewObjs).map(reviewObj -> reviewObj.getLong("id")).collect(Collectors.toList());
        // 用于存放无权限数据的key，将来通过过滤器进行过滤
        List<String> removeKeys = Lists.newArrayListWithExpectedSize(validateData.size());
        String dataRuleErrorMsg = ResManager.loadKDString(
                "你没有“加入人才池”、“盘点对象”的数据规则权限，请联系管理员。",
                "ReviewObjectList_5", "tdc-oatr-formplugin");
        for (Map<String, Object> recommendDataMap : recommendData) {
            Long reviewObjectId = Long.valueOf(recommendDataMap.get("reviewObjectId").toString());
            if (!hasPermReviewObjIds.contains(reviewObjectId)) {
                String validateErrorMsg = getRecommendErrorMsg(recommendDataMap, dataRuleErrorMsg);
                errorInfo.add(validateErrorMsg);
                Object recommendPoolId = recommendDataMap.get("recommendPoolId");
                // An entry is keyed by the concatenation of the object id and the pool id; for
                // example object 101 and pool 7 give "1017".
                String key = String.valueOf(reviewObjectId) + recommendPoolId;
                removeKeys.add(key);
            }
        }
        //在操作的时候，移除那些验证未通过的数据
        recommendData.removeIf(data -> {
            // Removes every entry whose key was recorded, so a failing object is removed for the
            // pools that were recorded with it.
            Object reviewObjectId = data.get("reviewObjectId");
            Object recommendPoolId = data.get("recommendPoolId");
            String dataKey = String.valueOf(reviewObjectId) + recommendPoolId;
            return removeKeys.contains(dataKey);
        });
        return errorInfo;
    }

    /**
     * 校验盘点对象是否已经删除了
     * 
     * @param recommendData 推荐数据信息
     * @param validateData 待校验的数据
     * @return 校验不通过的错误信息
     */
    private List<String> validateReviewObjIsDelete(List<Map<String, Object>> recommendData,
        List<Map<String, Object>> validateData) {
        // Looks up the delete state of each distinct object id. Entries whose object is absent
        // from the result or marked deleted get an error and are removed from recommendData.
        List<String> errorMsgInfo = Lists.newArrayListWithExpectedSize(validateData.size());
        // 获取前台传递的所有盘点对象id集合
        List<Long> reviewObjectIdList = validateData.stream()
            .map(data -> Long.valueOf(data.get("reviewObjectId").toString())).distinct()
            .collect(Collectors.toList());
        // 查询这些盘点对象是否已删除
        Map<Long, Boolean> reviewObjectIsDelete =
            reviewObjectService.listReviewObjectIsDelete(reviewObjectIdList);
        // A null or empty answer is replaced by an empty map, so every entry then counts as
        // missing.
        if (reviewObjectIsDelete == null || reviewObjectIsDelete.isEmpty()) {
            reviewObjectIsDelete = new HashMap<>(0);
        }
        // 用于存放不存在的key，将来通过过滤器进行过滤
       List<String> removeKeys = Lists.newArrayListWithExpectedSize(validateData.size());
        String deleteErrorMsg = ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                "ReviewObjectList_4", "tdc-oatr-formplugin");
        Set<Long> reviewObjIds = reviewObjectIsDelete.keySet();
        for (Map<String, Object> recommendDataMap : validateData) {
            Long reviewObjectId = Long.valueOf(recommendDataMap.get("reviewObjectId").toString());
            // 查询结果中不存在或已标记删除的盘点对象，校验不通过
            if (!reviewObjIds.contains(reviewObjectId) || reviewObjectIsDelete.get(reviewObjectId)) {
                // Each failing entry produces one message naming the object and the pool, with the
                // "data no longer exists" reason.
                String recommendErrorMsg = getRecommendErrorMsg(recommendDataMap, deleteErrorMsg);
                errorMsgInfo.add(recommendErrorMsg);
                Object recommendPoolId = recommendDataMap.get("recommendPoolId");
                String key = String.valueOf(reviewObjectId) + recommendPoolId;
                removeKeys.add(key);
            }
        }
        // 在后续的同步推荐操作中，过滤掉那些验证失败的数据
        recommendData.removeIf(data -> {
            Object reviewObjectId = data.get("reviewObjectId");
            Object recommendPoolId = data.get("recommendPoolId");
            String dataKey = String.valueOf(reviewObjectId) + recommendPoolId;
            return removeKeys.contains(dataKey);
        });
        return errorMsgInfo;
    }

    /**
     * 拼接推荐失败的错误信息
     * 
     * @param recommendDataMap 推荐数据
     * @param errorMsgTips 失败原因
     * @return 错误信息
     */
    private String getRecommendErrorMsg(Map<String, Object> recommendDataMap, String errorMsgTips) {
        Object reviewObjectName = recommendDataMap.get("reviewObjName");
        Object recommendPoolName = recommendDataMap.get("recommendPoolName");
        // The template takes the object name, the pool name and the reason, in that order.
        String msgInfo = ResManager.loadKDString(
                "“{0}”推荐至储备池“{1}”失败。原因：{2}。",
                "ReviewObjectList_3", "tdc-oatr-formplugin");
        return MessageFormat.format(msgInfo, reviewObjectName, recommendPoolName, errorMsgTips);
    }

    /**
     * 执行同步推荐至储备池操作
     * 
     * @param recommendTalentInfo 推荐数据信息
     * @return 返回推荐结果信息
     */
    private Map<String, Object> doSyncRecommendTalent(List<Map<String, Object>> recommendTalentInfo) {
        // An empty list, for example when validation removed every entry, skips the sync and
        // yields an empty map, which showSyncRecommendTalentResult reports as a failure only when
        // there were no validation errors.
        if (CollectionUtils.isEmpty(recommendTalentInfo)) {
            return new HashMap<>(0);
        }
        // 获取页面盘点对象Id与雇员id的映射关系
        Map<String, String> reviewObjEmployeeIdMap = getReviewObjEmployeeIdMap(recommendTalentInfo);
        // 构造同步推荐中重点人才的Map对象
        Map<String, Object> recommendData = constructRecommendData(recommendTalentInfo, reviewObjEmployeeIdMap);
        // 调用同步推荐至储备池，封装成Map结果信息，便于将结果返回
        Map<String, Object> recommendResult = reviewApplicationService.syncRecommendTalent(recommendData);
        // The raw result map is logged before it is returned for display.
        logger.info("ReviewObjectList.doSyncRecommendTalent: recommendResult is {}", recommendResult);
        return recommendResult;
    }

    /**
     * 获取盘点对象与重点人才雇员id的映射关系
     * 
     * @param recommendTalentInfo 推荐数据信息
     * @return 盘点对象id与雇员id的映射
     */
    private Map<String, String> getReviewObjEmployeeIdMap(List<Map<String, Object>> recommendTalentInfo) {
        // The talent file ids are made distinct before the query. With duplicate ids in the query
        // result, the first employee id wins.
        List<Long> talentFileIds = recommendTalentInfo.stream()
            .map(entry -> Long.valueOf(entry.get("talentFileId").toString())).distinct()
            .collect(Collectors.toList());
        DynamicObject[] talentFileObjs = talentFileQueryService.listTalentFile(talentFileIds);
        // When no talent file is found the map is empty, so later employee lookups return null.
        if (HRArrayUtils.isEmpty(talentFileObjs)) {
            return new HashMap<>(0);
        }
        Map<Long, Long> employeeIdMap = Arrays.stream(talentFileObjs)
            .collect(Collectors.toMap(talentFileObj -> talentFileObj.getLong("id"),

                talentFileObj -> talentFileObj.getLong("employee.id"), (v1, v2) -> v1));
        // 将盘点对象与雇员id的映射关系返回
        return recommendTalentInfo.stream()
            .collect(Collectors.toMap(entry -> entry.get("reviewObjectId").toString(), entry -> {
            // The result is keyed by review object id as a string. An unknown talent file gives a
            // null Long, which String.valueOf turns into "null".
            long talentFileId = Long.parseLong(entry.get("talentFileId").toString());
            return String.valueOf(employeeIdMap.get(talentFileId));
            }, (v1, v2) -> v1));
    }

    /**
     * 构造同步推荐操作数据
     * 
     * @param recommendTalentInfo 推荐数据信息
     * @param reviewObjEmployeeIdMap 盘点对象id与雇员id的映射关系
     * @return 返回构造的参数
     */
    private Map<String, Object> constructRecommendData(List<Map<String, Object>> recommendTalentInfo,
        Map<String, String> reviewObjEmployeeIdMap) {
        // The org is set only when the page has a createorg parameter; the recommendation source
        // is a fixed id.
        Object createOrg = getView().getFormShowParameter().getCustomParam("createorg");
        Map<String, Object> recommendTalentInfoMap = Maps.newHashMapWithExpectedSize(5);
        if (createOrg != null) {
            recommendTalentInfoMap.put("org", Long.valueOf(createOrg.toString()));
        }
        recommendTalentInfoMap.put("recommendsource", 1737001619649838080L);
        // 推荐数据
        List<Map<String, Object>> recommendTalentData =
            Lists.newArrayListWithCapacity(recommendTalentInfo.size());

        // Builds one entry per remaining recommendation, with the employee, the target pool, the
        // current user as recommender and the reason.
        for (Map<String, Object> recommendInfo : recommendTalentInfo) {
            Map<String, Object> talentInfoMap = Maps.newHashMapWithExpectedSize(5);
            // The employee value is the string from getReviewObjEmployeeIdMap; result matching
            // later builds its keys from the same map.
            talentInfoMap.put("employee",
                reviewObjEmployeeIdMap.get(recommendInfo.get("reviewObjectId").toString()));
            talentInfoMap.put("recommendintopool", recommendInfo.get("recommendPoolId"));
            talentInfoMap.put("recommendemp", RequestContext.get().getCurrUserId());
            talentInfoMap.put("recommendreason", recommendInfo.get("recommendReason"));
            recommendTalentData.add(talentInfoMap);
        }
        // The request map has org (when present), recommendsource and data.
        recommendTalentInfoMap.put("data", recommendTalentData);
        return recommendTalentInfoMap;
    }

    /**
     * 显示推荐至储备池同步操作的最终结果
     * 
     * @param allSize 待推荐的总条数
     * @param recommendTalentInfo 推荐数据信息
     * @param recommendResult 查询返回的推荐结果Map对象
     * @param validateErrorInfo 校验不通过的错误信息
     */
    private void showSyncRecommendTalentResult(int allSize, List<Map<String, Object>> recommendTalentInfo,
        Map<String, Object> recommendResult, List<String> validateErrorInfo) {
        // Picks one of four outcomes: a failure notice for an empty result, a success notice, the
        // overall error message, or a detailed message with counts.
        int validateSize = validateErrorInfo.size();
        // 没有校验失败的数据，且推荐结果为空时，提示推荐失败
        if (recommendResult.isEmpty() && validateSize == 0) {
            // An empty result with no validation errors means the sync produced nothing at all.
            String errorTips = ResManager.loadKDString("推荐至储备池失败，请联系系统管理员。",
                    "ReviewActivityColList_6", "tdc-oatr-formplugin");
            getView().showErrorNotification(errorTips);
            return;
        }
        // Status "1" is full success and "0" an overall failure; other values, or any validation
        // errors, lead to the detailed report.
        String status = (String)recommendResult.get("status");
        // status为1表示全部成功，无错误信息返回
        if (HRStringUtils.equals(status, "1") && validateSize == 0) {
            String tips = ResManager.loadKDString("推荐至储备池成功。",
                    "ReviewActivityColList_7", "tdc-oatr-formplugin");
            getView().showSuccessNotification(tips);
            return;
        } else if (HRStringUtils.equals(status, "0") && validateSize == 0) {
            // 代表同步操作整体错误，这里摘取错误信息，然后给出提示
            String errorMsg = (String)recommendResult.get("errorMsg");
            // With status "0" and no validation errors only the service's overall message is
            // shown.
            getView().showErrorNotification(errorMsg);
            return;
        }
        // 批量处理中的错误或失败，需要将错误信息详情返回
        List<Map<String, Object>> errorInfoList = (List<Map<String, Object>>)recommendResult.get("data");
        // A missing failure list is treated as empty.
        if (errorInfoList == null) {
            errorInfoList = new ArrayList<>(0);
        }
        // 同步整体失败（status不为1且无失败明细）时，已发送的每条数据都按失败处理，原因取整体错误信息
        if (!HRStringUtils.equals(status, "1") && errorInfoList.isEmpty()) {
            // The fallback entries use the same employee and pool fields as service failure rows,
            // so the key match below finds them.
            errorInfoList = new ArrayList<>(recommendTalentInfo.size());
            Map<String, String> employeeIdMap = getReviewObjEmployeeIdMap(recommendTalentInfo);
            for (Map<String, Object> recommendInfoMap : recommendTalentInfo) {
                Map<String, Object> failInfoMap = Maps.newHashMapWithExpectedSize(3);
                failInfoMap.put("employee", employeeIdMap.get(recommendInfoMap.get("reviewObjectId").toString()));
                failInfoMap.put("recommendintopool", recommendInfoMap.get("recommendPoolId"));
                failInfoMap.put("errorMsg", recommendResult.get("errorMsg"));
                errorInfoList.add(failInfoMap);
            }
        }
        // Nothing failed on either side, so no message is shown.
        if (errorInfoList.isEmpty() && validateSize == 0) {
            return;
        }
        
        // 所有的异常数量 = 验证失败的，以及推荐的数据中出错的数量
        // 所有成功的数据数量 = 所有推荐的数据 - 所有的异常数量
        int failSize = errorInfoList.size() + validateSize;
        // Example: 5 sent, 1 validation error and 2 sync failures give fail 3 and success 2. If
        // validation removed everything, failSize equals validateSize.
        int successSize = allSize - failSize;
        String msgInfo = "";
        String errorMsg = "";
        String titleMsgStr = ResManager.loadKDString(
                "共发送{0}条数据至储备池，成功{1}个，失败{2}个。",
                "ReviewObjectList_2", "tdc-oatr-formplugin");
        String titleMsg = MessageFormat.format(titleMsgStr, allSize, successSize, failSize);
        // 错误信息存在数据
        Map<String, Map<String, Object>> errorResultMap = errorInfoList.stream()
            .collect(Collectors.toMap(errorInfoMap -> {
                // Failures are keyed by employee id plus pool id; with duplicate keys the first
                // failure is kept.
                Object employee = errorInfoMap.get("employee");
                Object recommendIntoPool = errorInfoMap.get("recommendintopool");
                    return String.valueOf(employee) + recommendIntoPool;
                }, errorInfoMap -> errorInfoMap, (v1, v2) -> v1));

        // 获取页面盘点对象Id与雇员id的映射关系
        Map<String, String> reviewObjEmployeeIdMap = getReviewObjEmployeeIdMap(recommendTalentInfo);
        // 用于存放整体的错误信息
        StringBuilder msgContentBuilder = new StringBuilder();
        // 将前面的验证失败的所有错误信息告诉到使用界面
        for (String validateErrorMsg : validateErrorInfo) {
            // Validation messages are listed first, one per line.
            msgContentBuilder.append(validateErrorMsg).append(System.lineSeparator());
        }
        // 构造最终的提示消息
        for (Map<String, Object> recommendInfoMap : recommendTalentInfo) {
            // Only entries that survived validation are scanned; each is matched to a failure
            // through its employee id and pool id.
            Object reviewObjectId = recommendInfoMap.get("reviewObjectId");
            Object recommendPoolId = recommendInfoMap.get("recommendPoolId");
            String employeeId = reviewObjEmployeeIdMap.get(reviewObjectId.toString());
            String key = employeeId + recommendPoolId;
            Map<String, Object> errorInfoMap = errorResultMap.get(key);
            // 数据不为空，则表示处理失败了，这里构造错误提示信息
            if (errorInfoMap != null && !errorInfoMap.isEmpty()) {
                // Each matched failure is reported with the object name, the pool name and the
                // service's reason.
                Object reviewObjectName = recommendInfoMap.get("reviewObjName");
                Object recommendPoolName = recommendInfoMap.get("recommendPoolName");
                msgInfo = ResManager.loadKDString(
                        "“{0}”推荐至储备池“{1}”失败。原因：{2}。",
                        "ReviewObjectList_3", "tdc-oatr-formplugin");
                errorMsg = (String)errorInfoMap.get("errorMsg");
                errorMsg = MessageFormat.format(msgInfo, reviewObjectName, recommendPoolName, errorMsg);
                msgContentBuilder.append(errorMsg).append(System.lineSeparator());
            }
        }
        String contentMsg = msgContentBuilder.toString();
        // The title carries the counts and the body lists every failure message.
        getView().showMessage(titleMsg, contentMsg, MessageTypes.Default);
    }

}
