/*
 * Backs a list page of review objects for one review activity, handling two operations: adding
 * talent files to a review group and moving selected review objects to another group. Each
 * operation runs twice: the first call opens a filtered picker and cancels itself, and the
 * picker's close callback fires the same operation again with the choice attached. On the add
 * path, the close callback runs a chain of validators that fill one shared map from talent file id
 * to error texts. It then creates review objects only for ids with no errors and shows a combined
 * result. Static service handles are looked up once when the class loads and are shared by every
 * instance.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.application.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.domain.activity.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.queryservice.TalentFileQueryService;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ReviewObjectJoinList extends HRDataBaseList implements ReviewActivityDetailCommon {

    /**
     * Operation key for adding review objects; it is also the close-callback action id, so the
     * callback can tell which picker closed.
     */
    public static final String DO_NOTHING_ADD_REVIEW_OBJ = "donothing_addreviewobj";
    /**
     * Operation key for moving review objects to another group; it is also the action id of the
     * group picker's close callback.
     */
    public static final String DO_NOTHING_JOIN_REVIEW_OBJ = "donothing_joinreviewobj";
    /**
     * Service lookups run once when the class is initialised and are shared by all pages that use
     * this plugin.
     */
    private static final ReviewActivityApplicationService REVIEW_ACTIVITY_APP_SERVICE = (ReviewActivityApplicationService) ServiceFactory.getService(ReviewActivityApplicationService.class);
    private static final ReviewActivityQueryService REVIEW_ACTIVITY_QUERY_SERVICE = (ReviewActivityQueryService) ServiceFactory.getService(ReviewActivityQueryService.class);
    private static final ReviewObjectService REVIEW_OBJECT_SERVICE = (ReviewObjectService) ServiceFactory.getService(ReviewObjectService.class);
    private static final TalentFileQueryService TALENT_FILE_QUERY_SERVICE = (TalentFileQueryService) ServiceFactory.getService(TalentFileQueryService.class);
    private static final ReviewActivityService REVIEW_ACT_SERVICE = (ReviewActivityService) ServiceFactory.getService(ReviewActivityService.class);
    private static final ReviewGroupService REVIEW_GROUP_SERVICE = (ReviewGroupService) ServiceFactory.getService(ReviewGroupService.class);
    private static final PermissionExternalService permissionExternalService = (PermissionExternalService) ServiceFactory.getService(PermissionExternalService.class);
    private static final OatrPluginExternalService pluginExternalService = (OatrPluginExternalService) ServiceFactory.getService(OatrPluginExternalService.class);


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String opKey = formOperate.getOperateKey();
        // When the activity record is gone, the method returns without cancelling, so the
        // operation goes ahead unfiltered and later logic deals with the missing activity.
        Long activityId = getActivityLongId(getView());
        boolean activityExists = REVIEW_ACTIVITY_QUERY_SERVICE.isExists(activityId);
        if (!activityExists) {
            // 活动都不存在了，就不过滤了，交给底面逻辑处理
            return;
        }
        // 已加入盘点组名单
        DynamicObject[] dynamicObjects = REVIEW_OBJECT_SERVICE.listJoinedReviewObjects(activityId);
        // Talent file ids already joined to a group in this activity; they are kept out of the add
        // picker through the filter built next.
        List<Long> joinedTalentFileIds = Arrays.stream(dynamicObjects).map(obj -> obj.getLong("talentfile.id")).collect(Collectors.toList());
        QFilter joinedTalentFiles = new QFilter("id", QCP.not_in, joinedTalentFileIds);
        // 添加盘点对象
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(opKey)) {
            // The first groupId entry is the target group; a group deleted in the meantime cancels
            // the add before any picker opens, whether or not a group was already chosen.
            List<Long> groupIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("groupId");
            if (CollectionUtils.isNotEmpty(groupIdList)) {
                boolean existsReviewGroup = REVIEW_ACTIVITY_APP_SERVICE.isExistsReviewGroup(groupIdList.get(0));
                if (!existsReviewGroup) {
                    showGroupDeleteTip();
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
            }
        }
        // Only the first call opens the picker; a call that already carries the "reviewgroup"
        // option variable skips this block.
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(opKey) && !formOperate.getOption().containsVariable("reviewgroup")) {
            String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
            // The navigation nodes "notjoin" and "alreadyjoin" are not real groups, so adding is
            // refused until a concrete group is chosen on the left.
            if ("notjoin".equals(nodeId) || "alreadyjoin".equals(nodeId)) {
                getView().showErrorNotification(ResManager.loadKDString("请在左侧导航选择需要加入的盘点组。", "ReviewObjectJoinList_0", "tdc-oatr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("tdcs_talentfile", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_ADD_REVIEW_OBJ));
            DynamicObject reviewActivity = REVIEW_ACTIVITY_QUERY_SERVICE.getReviewActivity(activityId);
            List<Long> orgIds = REVIEW_ACTIVITY_APP_SERVICE.getActivityAdminorgIds(reviewActivity);
            // 人员范围过滤
            String filterJson = reviewActivity.getString("perscopefilter_tag");
            QFilter personScopeQFilter = REVIEW_ACTIVITY_APP_SERVICE.getPersonScopeQFilter(filterJson);
            // Filters are appended straight to the picker's own filter list, so each one below
            // narrows the talent files it shows.
            List<QFilter> f7Filters = showListForm.getListFilterParameter().getQFilters();
            // With a person scope rule set, only talent files matching the rule and the activity's
            // admin orgs are allowed, minus those already joined; for example scope ids [1,2,3]
            // with 2 joined leave [1,3].
            if (personScopeQFilter != null) {
                List<Long> talentFilesIds = REVIEW_ACTIVITY_APP_SERVICE.listTalentFilesIds(filterJson, orgIds);
                talentFilesIds.removeAll(joinedTalentFileIds);
                QFilter talentFilePersonScopeFilter = new QFilter("id", QCP.in, talentFilesIds);
                f7Filters.add(talentFilePersonScopeFilter);
            }
            if (HRCollUtil.isNotEmpty(orgIds)) {
                f7Filters.add(new QFilter("affiliateadminorg", QCP.in, orgIds));
            }
            f7Filters.add(joinedTalentFiles);
            // Only rows with isprimary "1" are offered, so each person appears with a single
            // talent file.
            QFilter isPrimary = new QFilter("isprimary", QCP.equals, "1");
            f7Filters.add(isPrimary);
            // 需要再进行一次权限过滤
            AuthorizedOrgResult userAdminOrgs = permissionExternalService.getUserAdminOrgs("oatr_reviewobject",
                    "47150e89000000ac",
                    "talentfile.affiliateadminorg",
                    Maps.newHashMapWithExpectedSize(0));
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                f7Filters.add(new QFilter("affiliateadminorg", QCP.in, hasPermOrgIds));
            }
            DimValueResult valueResult = permissionExternalService.getDimValueResult("oatr_reviewobject",
                    "47150e89000000ac",
                    "empgroup");
            if (!valueResult.isAll()) {
                Set<String> dimValueIdStr = valueResult.getDimValueIds();
                // Dimension value ids arrive as strings and are turned into Longs so the filter
                // compares them with the numeric empgroup ids.
                List<Long> dimValueIds = dimValueIdStr.stream().map(Long::valueOf).collect(Collectors.toList());
                f7Filters.add(new QFilter("empgroup", QCP.in, dimValueIds));
            }
            HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject",
                    "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
                f7Filters.add(new QFilter("org", QCP.in, hasPermOrgs));
            }
            // 实体名字
            getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewobject");
            // 引用字段
            getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "talentfile.affiliateadminorg");
            // 权限项id
            getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            // 扩展点
            pluginExternalService.setQueryTalentFileFilter("addReviewObj", activityId, f7Filters);
            getView().cacheFormShowParameter();
            getView().showForm(showListForm);
            // Cancelling stops the placeholder operation; the real add runs from closedCallBack
            // once talent files are picked.
            beforeDoOperationEventArgs.setCancel(true);
        }
        // 校验是否有盘点组协作人权限
        if (!reviewObjListOpCheckCollaboratorPerm(getView(), opKey)) {
            beforeDoOperationEventArgs.setCancel(true);
            return;
        }
        // 转移盘点组
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(opKey) && !formOperate.getOption().containsVariable("reviewgroup")) {
            // 检查人员物理删除
            boolean allDataDelete = checkPhysicalDataDelete(this.getView(), beforeDoOperationEventArgs, this.getSelectedRows());
            if (allDataDelete) {
                // 所有的人员已删除，则不允许转移
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewgroup", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_JOIN_REVIEW_OBJ));
            // 按盘点活动过滤
            QFilter activityFilter = new QFilter("reviewactivity", QCP.equals, activityId);
            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            qFilters.add(activityFilter);
            // 盘点组只展示已分配协作人的数据
            collaborateGroupFilter(getView(), qFilters);
            // Single select because closedCallBack reads only the first returned row as the target
            // group.
            showListForm.setMultiSelect(false);

            getView().showForm(showListForm);
            beforeDoOperationEventArgs.setCancel(true);
        }
        // On the second call, made from closedCallBack with the picked group id in "reviewgroup",
        // a group deleted while the picker was open cancels the move.
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(opKey)) {
            String reviewGroup = formOperate.getOption().getVariableValue("reviewgroup", null);
            if (StringUtils.isNotEmpty(reviewGroup)) {
                boolean existsReviewGroup = REVIEW_ACTIVITY_APP_SERVICE.isExistsReviewGroup(Long.parseLong(reviewGroup));
                if (!existsReviewGroup) {
                    showGroupDeleteTip();
                    beforeDoOperationEventArgs.setCancel(true);
                }
            }
        }

    }


    private void showGroupDeleteTip() {
        getView().showErrorNotification(ResManager.loadKDString("盘点组已不存在，无法继续操作，请刷新页面。", "ReviewObjectChangeGroupValidator_1", "tdc-oatr-opplugin", new Object[0]));
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // After a move with at least one successful primary key, collaboration data is recorded
        // again and the list is cleared and reloaded so moved rows show their new group.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(operateKey) && !operationResult.getSuccessPkIds().isEmpty()) {
            REVIEW_ACTIVITY_APP_SERVICE.recordCollaborationBusinessData(getActivityLongId(getView()));
            BillList bilList = (BillList) this.getControl("billlistap");
            bilList.clearSelection();
            bilList.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        Long activityId = getActivityLongId(getView());
        // Handles the talent file picker's return; a non-row return such as a closed picker
        // without selection does nothing.
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            OperateOption operateOption = OperateOption.create();
            setOptionParam(getView(), operateOption);
            // The add operation is invoked again, now with option params, and the rest of this
            // block runs only when that invocation succeeds.
            OperationResult operationResult = getView().invokeOperation(DO_NOTHING_ADD_REVIEW_OBJ, operateOption);
            if (operationResult.isSuccess()) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // Picked rows carry talent file primary keys; billCount below counts the loaded
                // talent files, which may differ from the number of picked rows.
                List<Long> talentIds = listSelectedRows.stream().map((selectedRow) -> (Long) selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObject[] talentFileObjs = TALENT_FILE_QUERY_SERVICE.listTalentFileByOriginalArr(talentIds);
                int billCount = talentFileObjs.length;
                // Id-to-number and id-to-record maps used by every validator; if an id occurs
                // twice, the first record is kept.
                Map<Long, String> talentFilePkNumbers = Arrays.stream(talentFileObjs).collect(
                        Collectors.toMap(obj -> obj.getLong("id"),
                                obj -> obj.getString("number"),
                                (k1, k2) -> k1));
                Map<Long, DynamicObject> talentFileObjIdMap = Arrays.stream(talentFileObjs).collect(
                        Collectors.toMap(obj -> obj.getLong("id"),
                                Function.identity(),
                                (k1, k2) -> k1));
                // 有数字证书校验，处理校验
                Map<Long, List<String>> errInfoMap = Maps.newHashMapWithExpectedSize(16);
                // A forbidden licence status stops the whole add here, with its message shown,
                // before any validation or review object creation.
                String message = certValidate();
                if (HRStringUtils.isNotEmpty(message)) {
                    getView().showErrorNotification(message);
                    return;
                }
                // Target group from the page params, 0 when none was passed.
                Long reviewGroupId = getGroupIdByFormParameter();
                // 校验
                validateData(activityId, talentFileObjs, talentFilePkNumbers, talentFileObjIdMap, errInfoMap);
                // 真正可以添加的人员
                DynamicObject[] notJoinedReviewObjects = REVIEW_OBJECT_SERVICE.listNotJoinedReviewObjects(activityId);
                List<Long> notJoinedReviewObjIds = Arrays.stream(notJoinedReviewObjects)
                        .map(obj -> obj.getLong("talentfile.id"))
                        .collect(Collectors.toList());
                // Splits the picked ids into those not in the activity's not-joined list and those
                // in it, both without error ids; for example picked [1,2,3], not-joined [2,5] and
                // errors {3} give ([1],[2]).
                Pair<List<Long>, List<Long>> diffAndIntersection = getDiffAndIntersection(talentIds,
                        notJoinedReviewObjIds, errInfoMap.keySet());
                // 生成盘点对象
                REVIEW_ACTIVITY_APP_SERVICE.generatorReviewObject(diffAndIntersection, activityId, reviewGroupId);
                // 生成盘点对象行政组织树
                REVIEW_ACT_SERVICE.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));
                // Collaboration data and the list refresh are updated only when at least one
                // review object was created in either group of ids.
                if (CollectionUtils.isNotEmpty(diffAndIntersection.getLeft()) || CollectionUtils.isNotEmpty(diffAndIntersection.getRight())) {
                    // 协作的一些处理
                    REVIEW_ACTIVITY_APP_SERVICE.recordCollaborationBusinessData(activityId);
                    getView().invokeOperation("refresh");
                }
                // 添加客户端回调
                List<String> talentIdsStrList = talentIds.stream().map(String::valueOf).collect(Collectors.toList());
                // The page cache holds all picked ids as strings in JSON, for the client callback
                // "addreviewobj_action" to read; ids that failed validation are included.
                getView().addClientCallBack("addreviewobj_action");
                getView().getPageCache().put("addreviewobj_callbackdata", SerializationUtils.toJsonString(talentIdsStrList));
                // 操作结果
                showOperateResult(talentIds, billCount, talentFilePkNumbers, errInfoMap);
            }
        }
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(actionId) && returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            // The group picker is single select, so the first row is the chosen group.
            ListSelectedRow listSelectedRow = listSelectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            OperateOption operateOption = OperateOption.create();
            setOptionParam(getView(), operateOption);
            // Setting "reviewgroup" makes beforeDoOperation skip the picker on this call and check
            // only that the group still exists.
            operateOption.setVariableValue("reviewgroup", String.valueOf(primaryKeyValue));
            getView().invokeOperation(DO_NOTHING_JOIN_REVIEW_OBJ, operateOption);
        }
    }

    private Long getGroupIdByFormParameter() {
        // Reads the first entry of the "groupId" page param, or 0L when the param is missing or
        // empty.
        List<Long> groupIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("groupId");
        if (CollectionUtils.isNotEmpty(groupIdList)) {
            return groupIdList.get(0);
        } else {
            return 0L;
        }
    }

    /**
     * Order matters: each check appends to errInfoMap, and the licence check at the end reads
     * errInfoMap's keys to skip talent files already flagged by the checks before it.
     */
    private void validateData(Long activityId, DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers, Map<Long, DynamicObject> talentFileObjIdMap, Map<Long, List<String>> errInfoMap) {
        // 协作人权限校验
        collaborationValidate(talentFileObjs, talentFilePkNumbers, errInfoMap);
        // 已加入
        joinedObjValidate(activityId, talentFileObjs, talentFilePkNumbers, talentFileObjIdMap, errInfoMap);
        DynamicObject reviewActivity = REVIEW_ACTIVITY_QUERY_SERVICE.getReviewActivity(activityId);
        // 人员范围校验
        personScopeValdiate(talentFileObjs, talentFilePkNumbers, errInfoMap, reviewActivity);
        // 活动非进行中
        activityStatusValidate(talentFileObjs, talentFilePkNumbers, errInfoMap, reviewActivity);
        // 扩展点
        pluginExternalService.addReviewObjExternalValidate(talentFileObjs, talentFilePkNumbers, reviewActivity, errInfoMap);
        // The localized full-width colon joins a talent file number to its message; it is passed
        // on so licence errors use the same separator.
        String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin", new Object[0]);
        certValidate(Lists.newArrayList(talentFileObjIdMap.keySet()), talentFileObjIdMap, talentFilePkNumbers, split, errInfoMap);
    }

    private static void activityStatusValidate(DynamicObject[] talentFileObjs,
                                               Map<Long, String> talentFilePkNumbers,
                                               Map<Long, List<String>> errInfoMap,
                                               DynamicObject reviewActivity) {
        // When the activity is not in progress, every picked talent file is flagged with the same
        // status message.
        boolean reviewActivityIng = REVIEW_ACTIVITY_QUERY_SERVICE.getReviewActivityIng(reviewActivity);
        if (!reviewActivityIng) {
            for (DynamicObject talentFile : talentFileObjs) {
                long talentFileId = talentFile.getLong("id");
                String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin", new Object[0]);
                String errContent = ResManager.loadKDString("盘点活动状态为“进行中”、“待启动”，才能添加盘点对象。", "ReviewObjectJoinList_5", "tdc-oatr-formplugin", new Object[0]);
                // 超过1个人才带入编号
                if (talentFileObjs.length > 1) {
                    errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                }
                // Messages are appended to any list an earlier check left for this id, so one
                // talent file can collect several errors.
                List<String> errContentList = errInfoMap.get(talentFileId);
                if (HRCollUtil.isEmpty(errContentList)) {
                    errContentList = new ArrayList<>(10);
                }
                errContentList.add(errContent);
                errInfoMap.put(talentFileId, errContentList);
            }
        }
    }

    private static void personScopeValdiate(DynamicObject[] talentFileObjs,
                                            Map<Long, String> talentFilePkNumbers,
                                            Map<Long, List<String>> errInfoMap,
                                            DynamicObject reviewActivity) {
        List<Long> orgIds = REVIEW_ACTIVITY_APP_SERVICE.getActivityAdminorgIds(reviewActivity);
        DynamicObject[] talentFilesByPersonScope = REVIEW_ACTIVITY_APP_SERVICE.listActivityTalentFilesByPersonScope(reviewActivity.getString("perscopefilter_tag"), orgIds);
        // An empty scope result flags nobody; only when the rule yields talent files is each
        // picked file outside that set reported by name.
        if (ArrayUtils.isNotEmpty(talentFilesByPersonScope)) {
            Set<Long> personScopeTalentFileIds = Arrays.stream(talentFilesByPersonScope).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject talentFile : talentFileObjs) {
                long talentFileId = talentFile.getLong("id");
                if (!personScopeTalentFileIds.contains(talentFileId)) {
                    String name = talentFile.getString("name");
                    String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin", new Object[0]);
                    String errContent = String.format(ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。", "ReviewObjectJoinList_6", "tdc-oatr-formplugin", new Object[0]), name);
                    // 超过1个人才带入编号
                    if (talentFileObjs.length > 1) {
                        errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                    }
                    List<String> errContentList = errInfoMap.get(talentFileId);
                    if (HRCollUtil.isEmpty(errContentList)) {
                        errContentList = new ArrayList<>(10);
                    }
                    errContentList.add(errContent);
                    errInfoMap.put(talentFileId, errContentList);
                }
            }
        }
    }

    private static void joinedObjValidate(Long activityId, DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers, Map<Long, DynamicObject> talentFileObjIdMap, Map<Long, List<String>> errInfoMap) {
        DynamicObject[] joinedReviewObjects = REVIEW_OBJECT_SERVICE.listJoinedReviewObjects(activityId);
        Set<Long> joinedTalentFileIds = Arrays.stream(joinedReviewObjects).map(obj -> obj.getLong("talentfile.id")).collect(Collectors.toSet());
        // 如果已经在其他盘点组加入，则报错信息
        List<Long> alreadyJoinedObj = talentFileObjIdMap.keySet().stream().filter(joinedTalentFileIds::contains).collect(Collectors.toList());
        DynamicObject[] alreadyJoinedObjs = REVIEW_OBJECT_SERVICE.listJoinedReviewObjectsByTalentFileIds(activityId, alreadyJoinedObj);
        for (DynamicObject joinedObj : alreadyJoinedObjs) {
            long talentFileId = joinedObj.getLong("talentfile.id");
            String name = joinedObj.getString("talentfile.name");
            String groupName = joinedObj.getString("reviewgroup.name");
            String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin", new Object[0]);
            String errContent = String.format(ResManager.loadKDString("%1$s已加入盘点组：%2$s。", "ReviewObjectJoinList_4", "tdc-oatr-formplugin", new Object[0]), name, groupName);
            // 超过1个人才带入编号
            if (talentFileObjs.length > 1) {
                errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
            }
            List<String> errContentList = errInfoMap.get(talentFileId);
            if (HRCollUtil.isEmpty(errContentList)) {
                errContentList = new ArrayList<>(10);
            }
            errContentList.add(errContent);
            errInfoMap.put(talentFileId, errContentList);
        }
    }

    private void collaborationValidate(DynamicObject[] talentFileObjs, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap) {
        // 二次校验协作盘点组是否有权限加入盘点对象
        String collaborationFlag = (String) getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Runs only when the page was opened with collaboration_flag "1"; if the user has lost
        // collaborator rights on the target group, every picked talent file is flagged.
        if ("1".equals(collaborationFlag)) {
            Long reviewGroupId = getGroupIdByFormParameter();
            // Group id 0 is passed through when no groupId param exists; the result then depends
            // on what hasPermCollaborator returns for it.
            boolean hasGroupPerm = REVIEW_GROUP_SERVICE.hasPermCollaborator(reviewGroupId);
            if (!hasGroupPerm) {
                for (DynamicObject talentFile : talentFileObjs) {
                    long talentFileId = talentFile.getLong("id");
                    String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin", new Object[0]);
                    String errContent = ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewObjectReviewGroupPermValidator_0", "tdc-oatr-opplugin", new Object[0]);
                    // 超过1个人才带入编号
                    if (talentFileObjs.length > 1) {
                        errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                    }
                    List<String> errContentList = errInfoMap.get(talentFileId);
                    if (HRCollUtil.isEmpty(errContentList)) {
                        errContentList = new ArrayList<>(10);
                    }
                    errContentList.add(errContent);
                    errInfoMap.put(talentFileId, errContentList);
                }
            }
        }

    }

    private void showOperateResult(List<Long> talentIds, int billCount, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap) {
        String opName = ResManager.loadKDString("添加", "ReviewObjectJoinList_1", "tdc-oatr-formplugin", new Object[0]);
        // With any errors, a full result dialog shows them; success ids are the picked ids minus
        // error ids, for example picked [1,2,3] with errors on 3 give [1,2].
        if (MapUtils.isNotEmpty(errInfoMap)) {
            List<Object> successPkIds = Lists.newArrayList(talentIds);
            // 剔除校验失败的
            successPkIds.removeAll(errInfoMap.keySet());
            // Copied into an Object-keyed map because OperationResult.setBillNos takes that type.
            Map<Object, String> pkNumber = Maps.newHashMapWithExpectedSize(talentFilePkNumbers.size());
            pkNumber.putAll(talentFilePkNumbers);
            OperationResult assembleOperationResult = assembleOperationResult(pkNumber, billCount, opName, successPkIds, errInfoMap);
            getView().showOperationResult(assembleOperationResult, opName);
        } else {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "ReviewObjectJoinList_2", "tdc-oatr-formplugin", new Object[0]), opName));
        }
    }

    private static OperationResult assembleOperationResult(Map<Object, String> pkNumbers,
                                                           int billCount,
                                                           String opName,
                                                           List<Object> successPkIds,
                                                           Map<Long, List<String>> errInfoMap) {
        OperationResult operationResult = new OperationResult();
        operationResult.setBillNos(pkNumbers);
        operationResult.setBillCount(billCount);
        operationResult.setSuccessPkIds(successPkIds);
        Set<String> showMessages = new HashSet<>(16);
        // Identical message texts are listed once, under whichever talent file id the map
        // iteration reaches first, so repeated messages do not clutter the dialog.
        errInfoMap.forEach((pk, messages) -> {
            for (String message : messages) {
                // 如果已经存在指定的消息，则跳过本次循环
                if (showMessages.contains(message)) {
                    continue;
                }
                // 如果没有存在指定消息，则加入指定的消息列表
                showMessages.add(message);
                // Each message becomes a fatal error entry tied to its primary key and titled with
                // the operation name.
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, pk);
                operateErrorInfo.setMessage(message);
                operateErrorInfo.setTitle(opName);
                operationResult.addErrorInfo(operateErrorInfo);
            }
        });
        return operationResult;
    }

    /**
     * Returns the ids of listA not in listB and those in both, each with the ids in values
     * removed; input lists are copied and left as they are.
     */
    public static Pair<List<Long>, List<Long>> getDiffAndIntersection(List<Long> listA, List<Long> listB, Collection<Long> values) {
        List<Long> diff = new ArrayList<>(listA);
        diff.removeAll(listB); // 差集

        List<Long> intersection = new ArrayList<>(listA);
        intersection.retainAll(listB); // 交集

        diff.removeAll(values);
        intersection.removeAll(values);
        return Pair.of(diff, intersection);
    }

    /**
     * 数字证书校验
     */
    private void certValidate(List<Long> talentIds,
                              Map<Long, DynamicObject> talentFileObjIdMap,
                              Map<Long, String> talentFilePkNumbers,
                              String split,
                              Map<Long, List<String>> errInfoMap) {
        // Talent files are reloaded to get each one's person_id; when none are found there is
        // nothing to check.
        DynamicObject[] talentPersonList = TALENT_FILE_QUERY_SERVICE.listTalentFile(talentIds);
        // 不存在的人员
        if (null == talentPersonList || talentPersonList.length == 0) {
            return;
        }
        // 人员id  对应的  人才id
        Map<Long, List<Long>> personIdMappingTalentIdMap = new HashMap<>(16);
        for (DynamicObject talentPerson : talentPersonList) {
            long personId = talentPerson.getLong("person_id");
            long talentFileId = talentPerson.getLong("id");
            List<Long> talentFileIdList = personIdMappingTalentIdMap.get(personId);
            if (HRCollUtil.isEmpty(talentFileIdList)) {
                talentFileIdList = new ArrayList<>(10);
            }
            talentFileIdList.add(talentFileId);
            personIdMappingTalentIdMap.put(personId, talentFileIdList);
        }
        // 排除前面已经校验出错的人员
        Collection<Long> errTalentIds = errInfoMap.keySet();
        // Only persons whose talent files have no earlier error are sent for licence checking; if
        // none remain, the call is skipped.
        List<Long> personIdList = Arrays.stream(talentPersonList)
                .filter(talentPerson -> !errTalentIds.contains(talentPerson.getLong("id")))
                .map(dynamic -> dynamic.getLong("person_id"))
                .collect(Collectors.toList());
        if (HRCollUtil.isEmpty(personIdList)) {
            return;
        }
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByPersonId("32J2T2KEXE6T", "oatr_reviewobject", personIdList);
        // STATE "NORMAL" means no errors and "FORBID" is returned silently, as the method text
        // says its message was already shown; only "FAIL" leads to errors per talent file.
        Object state = certResultMap.get("STATE");
        // 正常状态--无错误信息
        if ("NORMAL".equals(state)) {
            return;
        }
        // 禁止使用--无需再次输出错误信息
        if ("FORBID".equals(state)) {
            return;
        }
        // 失败状态--有多个错误信息返回
        if ("FAIL".equals(state)) {
            List<Long> failPersonIdList = Lists.newArrayList();
            if (null != certResultMap.get("NEXISTID")) {
                // 许可中不存在的人员
                List<Long> nExistPersonIdList = (List<Long>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
                failPersonIdList.addAll(nExistPersonIdList);
            }
            // 校验异常
            if (null != certResultMap.get("EXCEPTID")) {
                List<Long> exceptPersonIdList = (List<Long>) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
                failPersonIdList.addAll(exceptPersonIdList);
            }
            // Persons without a matching talent file entry are skipped; for the others, each of
            // their files gets the licence message with its number in front, whatever the number
            // of picked files.
            failPersonIdList.forEach(failPersonId -> {
                        List<Long> talentIdList = personIdMappingTalentIdMap.get(failPersonId);
                        if (HRCollUtil.isEmpty(talentIdList)) {
                            return;
                        }
                        for (Long talentId : talentIdList) {
                            DynamicObject dynamicObject = talentFileObjIdMap.get(talentId);
                            // 人才档案已不存在时跳过该档案，继续校验该人员的其他档案
                            if (null == dynamicObject) {
                                continue;
                            }
                            String name = dynamicObject.getString("name");
                            String errorInfo = ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "ReviewObjectJoinList_7", "tdc-oatr-formplugin", name);
                            String errContent = talentFilePkNumbers.get(talentId) + split + errorInfo;
                            List<String> errContentList = errInfoMap.get(talentId);
                            if (HRCollUtil.isEmpty(errContentList)) {
                                errContentList = new ArrayList<>(10);
                            }
                            errContentList.add(errContent);
                            errInfoMap.put(talentId, errContentList);
                        }
                    }
            );
        }
    }

    private static String certValidate() {
        // Licence check for the whole entity, with no persons given; only the FORBIDDEN info type
        // yields a message, and an empty result map or any other type yields an empty string.
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCert("32J2T2KEXE6T", "oatr_reviewobject");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(certResultMap)) {
            return "";
        }
        Object infoTypeObj = certResultMap.get("infoType");
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoTypeObj)) {
            return certResultMap.get("message") == null ? "" : certResultMap.get("message").toString();
        }
        return "";
    }
}
