/*
 * Coordinates review activities with talent files, review objects, review groups and
 * collaborators. The person scope, stored as serialized filter JSON, becomes a query filter.
 * Combined with the activity's admin organizations, it selects talent files, and those files drive
 * the creation, deletion and group assignment of review objects through the review-object service.
 * Group and collaborator data are regrouped into per-collaborator lists of visible objects, and
 * collaborators are messaged when their status changes. Services come from ServiceFactory; talent
 * files, users, orgs and templates are read through one helper per entity.
 */
package kd.tdc.oatr.bussiness.application;

import kd.tdc.oatr.bussiness.domain.reviewgroup.ReviewGroupService;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.dataentity.resource.ResManager;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.oatr.bussiness.domain.collaborator.ReviewCollaboratorService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.domain.reviewobjct.ReviewObjectService;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;
import kd.tdc.oatr.common.bo.CollaboratorObject;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * 盘点活动应用服务：人员范围、盘点对象生成、协同人可见对象
 */
public class ReviewActivityApplicationService {
    private static final HRBaseServiceHelper TALENT_FILE_HELPER = new HRBaseServiceHelper("tdcs_talentfile");
    private static final HRBaseServiceHelper USER_HELPER = new HRBaseServiceHelper("bos_user");
    private static final HRBaseServiceHelper ORG_HELPER = new HRBaseServiceHelper("bos_org");
    private static final HRBaseServiceHelper ACTIVITY_TPL_HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");

    /**
     * 活动模板的人员范围配置：控制方式 personscopectlstg、内容变动时间 contentchangetime、过滤条件 perscopefilter_tag；
     * 模板不存在时返回null
     */
    public DynamicObject getReviewActivityTemplate(long templateId) {
        // Only the three scope fields are loaded.
        return ACTIVITY_TPL_HELPER.queryOne("personscopectlstg,contentchangetime,perscopefilter_tag", templateId);
    }

    /**
     * 人员范围（oatr_reviewpersonfilter 的过滤条件）转为过滤条件，未配置时返回null
     */
    public QFilter getPersonScopeQFilter(String perscopefilterTagJson) {
        // Null or empty JSON means no scope is configured, and every caller treats null as that
        // case.
        if (HRStringUtils.isEmpty(perscopefilterTagJson)) {
            return null;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(perscopefilterTagJson, FilterCondition.class);
        // A condition with no filter rows also counts as unconfigured, so a scope saved with all
        // rows removed behaves like none.
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return null;
        }
        // Field names in the filter rows are resolved against the metadata of the entity named by
        // PERSON_FILTER_ENTITY.
        FilterBuilder builder = new FilterBuilder(
                EntityMetadataCache.getDataEntityType(ReviewPersonScopeConfigApplicationService.PERSON_FILTER_ENTITY),
                condition);
        // buildFilter must run before getQFilter reads the built result.
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * 是否配置了人员范围
     */
    public boolean activityConfigPersonScope(String perscopefilterTag) {
        // Builds the whole filter only to test whether one exists.
        return getPersonScopeQFilter(perscopefilterTag) != null;
    }

    /**
     * 删除盘点活动未加入盘点组的盘点对象
     */
    public void deleteNotJoinedObj(long activityId) {
        ReviewObjectService objectService = ServiceFactory.getService(ReviewObjectService.class);
        // Each un-joined object is deleted by its own call.
        for (DynamicObject obj : objectService.listNotJoinedReviewObjects(activityId)) {
            objectService.delete(obj.getPkValue());
        }
    }

    /**
     * 按盘点活动的人员范围重新获取盘点对象：范围内新增的人员生成未加入的盘点对象，
     * 不在范围内的未加入盘点对象删除，已加入盘点组的不变
     */
    public void refreshReviewObjectByActivityConfig(long activityId) {
        DynamicObject activity = ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivity(activityId);
        if (activity == null) {
            return;
        }
        QFilter scopeFilter = getPersonScopeQFilter(activity.getString("perscopefilter_tag"));
        // Without a scope, refresh only removes un-joined objects and creates none.
        if (scopeFilter == null) {
            deleteNotJoinedObj(activityId);
            return;
        }
        // Selects talent files that match the scope and, when the activity lists admin orgs,
        // belong to one of those orgs.
        DynamicObject[] talentFiles = queryTalentFilesInScope("id,number,name,person,affiliateadminorg,org", scopeFilter,
                getActivityAdminorgIds(activity));
        Set<Long> scopeIds = Arrays.stream(talentFiles).map(file -> file.getLong("id")).collect(Collectors.toSet());

        ReviewObjectService objectService = ServiceFactory.getService(ReviewObjectService.class);
        DynamicObject[] objs = objectService.getReviewObjByActivityId(activityId);
        Set<Long> existIds = new HashSet<>();
        // Every existing object's talent file is recorded, joined or not, so a person already in a
        // group never gets a second object. Only un-joined objects outside the scope are deleted.
        // For example, with scope {A, B}, un-joined A and C, and joined D: C is deleted, D is kept
        // and B is created.
        for (DynamicObject obj : objs) {
            long talentFileId = obj.getLong("talentfile.id");
            existIds.add(talentFileId);
            if (obj.getDynamicObject("reviewgroup") == null && !scopeIds.contains(talentFileId)) {
                objectService.delete(obj.getPkValue());
            }
        }
        List<DynamicObject> newObjs = new ArrayList<>();
        for (DynamicObject talentFile : talentFiles) {
            if (existIds.contains(talentFile.getLong("id"))) {
                continue;
            }
            DynamicObject obj = newReviewObject(objectService, activity, talentFile);
            // New objects get no group and the UN_IN status.
            obj.set("reviewstatus", ObjectStatusEnum.UN_IN.getCode());
            newObjs.add(obj);
        }
        // One save covers all new objects; the array may be empty.
        objectService.save(newObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 盘点活动适用的行政组织
     */
    public List<Long> getActivityAdminorgIds(DynamicObject activity) {
        if (activity == null) {
            // A modifiable empty list, matching the list type returned otherwise.
            return new ArrayList<>();
        }
        List<Long> orgIds = activity.getDynamicObjectCollection("adminorgentry").stream()
                .map(row -> row.getLong("adminorgvid.id")).filter(id -> id != 0L).collect(Collectors.toList());
        for (DynamicObject row : activity.getDynamicObjectCollection("adminorgentry")) {
            // 包含下级：结构长编码在其下的组织
            if (row.getBoolean("includesub") && row.getLong("adminorgvid.id") != 0L) {
                // Sub-orgs are those whose structlongnumber starts with the parent's value plus
                // "!". Parent "100!200" matches "100!200!300" but not itself, which was already
                // added. When overlapping orgs are listed, the id list can contain duplicates.
                for (DynamicObject sub : ORG_HELPER.query("id", new QFilter[] {new QFilter("structlongnumber", "like",
                        row.getString("adminorgvid.structlongnumber") + "!%")})) {
                    orgIds.add(sub.getLong("id"));
                }
            }
        }
        return orgIds;
    }

    /**
     * 协同人可见的盘点对象：协同人所在盘点组下的盘点对象，每个（协同人，盘点对象）一条
     *
     * @param reviewObjs   已加入盘点组的盘点对象
     * @param reviewGroups 盘点组，每个协同人一行（id、entryentity.collaborator）
     */
    public List<CollaboratorObject> getCollaboratorObjects(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups) {
        Map<Long, List<DynamicObject>> groupObjs = new HashMap<>();
        for (DynamicObject obj : reviewObjs) {
            // Objects with no group fall under key 0.
            groupObjs.computeIfAbsent(obj.getLong("reviewgroup.id"), key -> new ArrayList<>()).add(obj);
        }
        List<CollaboratorObject> result = new ArrayList<>();
        Set<String> pairs = new HashSet<>();
        Map<Long, String> collNumbers = new HashMap<>();
        for (DynamicObject group : reviewGroups) {
            long collId = group.getLong("entryentity.collaborator");
            // Each group row carries one collaborator id; 0 means none and is skipped.
            if (collId == 0L) {
                continue;
            }
            // Each user's number is looked up once and cached. A missing user or a null number
            // becomes "".
            String collNumber = collNumbers.computeIfAbsent(collId, id -> {
                DynamicObject user = USER_HELPER.queryOne(id);
                return user == null || user.getString("number") == null ? "" : user.getString("number");
            });
            // Groups with no objects contribute nothing.
            for (DynamicObject obj : groupObjs.getOrDefault(group.getLong("id"), new ArrayList<>())) {
                // The "collId_objId" key drops repeats when a collaborator appears in several rows
                // that lead to the same object.
                if (pairs.add(collId + "_" + obj.getLong("id"))) {
                    result.add(new CollaboratorObject(collId, collNumber, obj.getLong("id"), obj.getString("number")));
                }
            }
        }
        return result;
    }

    /**
     * 盘点组是否存在
     */
    public boolean isExistsReviewGroup(Object groupId) {
        return ServiceFactory.getService(ReviewGroupService.class).isExists(groupId);
    }

    /**
     * 盘点组及其盘点对象id
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(DynamicObject[] reviewObjs) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject obj : reviewObjs) {
            long groupId = obj.getLong("reviewgroup.id");
            // Objects outside any group (id 0) are left out.
            if (groupId != 0L) {
                result.computeIfAbsent(groupId, key -> new ArrayList<>()).add(obj.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 盘点活动各盘点组的盘点对象id
     */
    public Map<Long, List<Long>> getGroupReviewObjMap(Long activityId) {
        // Only objects already joined to a group are loaded.
        return getGroupReviewObjMap(ServiceFactory.getService(ReviewObjectService.class).listJoinedReviewObjects(activityId));
    }

    /**
     * 盘点组 → 协作人 → 协作人可见的盘点对象id（盘点组中属于给定盘点对象的）
     *
     * @param reviewGroups 盘点组，每个协作人一行（id、entryentity.collaborator）
     */
    public Map<Long, Map<Long, List<Long>>> getColReviewObjectList(DynamicObject[] reviewObjs, DynamicObject[] reviewGroups,
            Map<Long, List<Long>> groupReviewObjMap) {
        // Keeps only the given objects in each group. For example, group 7 holds [1, 2, 3] and
        // reviewObjs has 2 and 3, so collaborator 9 gets {7: {9: [2, 3]}}.
        Set<Long> objIds = Arrays.stream(reviewObjs).map(obj -> obj.getLong("id")).collect(Collectors.toSet());
        Map<Long, Map<Long, List<Long>>> result = new HashMap<>();
        for (DynamicObject group : reviewGroups) {
            long groupId = group.getLong("id");
            long collId = group.getLong("entryentity.collaborator");
            if (collId == 0L) {
                continue;
            }
            List<Long> groupObjIds = groupReviewObjMap.getOrDefault(groupId, new ArrayList<>()).stream()
                    .filter(objIds::contains).collect(Collectors.toList());
            // A group whose objects are all filtered out still appears, with an empty list. Each
            // collaborator's list is replaced if the same collaborator appears again in the group.
            result.computeIfAbsent(groupId, key -> new HashMap<>()).put(collId, groupObjIds);
        }
        return result;
    }

    /**
     * 通知盘点组的协作人其协作状态（1启用，0停用）
     */
    public void sendMsgNotifyCollaborator(DynamicObject[] reviewGroups) {
        for (DynamicObject group : reviewGroups) {
            Map<Long, String> userStatus = new HashMap<>();
            group.getDynamicObjectCollection("entryentity")
                    .forEach(row -> userStatus.putIfAbsent(row.getLong("collaborator.id"), row.getString("colstatus")));
            notifyCollaborator(group, userStatus);
        }
    }

    /**
     * 通知各盘点组的协作人其协作状态
     *
     * @param groupToUserStatus 盘点组 → 协作人 → 状态（1启用，0停用）
     */
    public void sendMsgNotifyCollaborator(Map<Long, Map<Long, String>> groupToUserStatus, List<Long> groupIds) {
        DynamicObject[] groups = ServiceFactory.getService(ReviewGroupService.class).listReviewGroup(groupIds);
        for (DynamicObject group : groups) {
            // Groups absent from the map get an empty status map, so no message is sent for them.
            notifyCollaborator(group, groupToUserStatus.getOrDefault(group.getLong("id"), new HashMap<>()));
        }
    }

    private void notifyCollaborator(DynamicObject group, Map<Long, String> userStatus) {
        for (Map.Entry<Long, String> entry : userStatus.entrySet()) {
            // A null or 0 user id is skipped, so no message goes to a blank collaborator.
            if (entry.getKey() == null || entry.getKey() == 0L) {
                continue;
            }
            MessageInfo message = new MessageInfo();
            message.setEntityNumber("oatr_reviewgroup");
            message.setBizDataId(group.getLong("id"));
            message.setUserIds(Collections.singletonList(entry.getKey()));
            message.setTitle(ResManager.loadKDString("盘点组协作通知", "ReviewActivityApplicationService_0", "tdc-oatr-business"));
            // Any status other than "1", null included, sends the disabled text.
            String content = "1".equals(entry.getValue())
                    ? ResManager.loadKDString("你已成为盘点组“%s”的协作人员。", "ReviewActivityApplicationService_1", "tdc-oatr-business")
                    : ResManager.loadKDString("你在盘点组“%s”的协作已停用。", "ReviewActivityApplicationService_2", "tdc-oatr-business");
            message.setContent(String.format(content, group.getString("name")));
            // One message is sent per collaborator, each carrying the group id and the group name
            // in place of %s.
            MessageCenterServiceHelper.sendMessage(message);
        }
    }

    /**
     * 盘点活动人员范围内的人才档案：key 为活动是否配置了人员范围，value 为范围内（且在活动适用行政组织下）的人才档案，
     * 未配置人员范围时为null
     */
    public Pair<Boolean, DynamicObject[]> listActivityTalentFilesByPersonScope(long activityId) {
        DynamicObject activity = ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivity(activityId);
        // A missing activity or an unconfigured scope both give (false, null), so callers must
        // check the key before using the value.
        QFilter scopeFilter = activity == null ? null : getPersonScopeQFilter(activity.getString("perscopefilter_tag"));
        if (scopeFilter == null) {
            return Pair.of(Boolean.FALSE, null);
        }
        return Pair.of(Boolean.TRUE,
                queryTalentFilesInScope("id,number,affiliateadminorg,org", scopeFilter, getActivityAdminorgIds(activity)));
    }

    /**
     * 按活动模板设置盘点工具：新工具初始化，已有工具按模板刷新；活动无模板且工具不来自模板时不变
     */
    public void activityTemplateChangeRun(DynamicObject activity, DynamicObject reviewTool,
            BiConsumer<DynamicObject, DynamicObject> init, BiConsumer<DynamicObject, DynamicObject> refresh) {
        // Nothing happens when the activity has no template and the tool does not come from one.
        // Otherwise a tool with id 0 goes to init and any other tool goes to refresh.
        if (activity.getLong("activitytemplate.id") == 0L && !reviewTool.getBoolean("isfromtpl")) {
            return;
        }
        if (reviewTool.getLong("id") == 0L) {
            init.accept(activity, reviewTool);
        } else {
            refresh.accept(activity, reviewTool);
        }
    }

    /**
     * 人员范围内的人才档案id（可修改的集合）
     */
    public List<Long> listTalentFilesIds(String perscopefilterTagJson, List<Long> orgIds) {
        return Arrays.stream(listActivityTalentFilesByPersonScope(perscopefilterTagJson, orgIds))
                .map(file -> file.getLong("id")).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 人员范围（及活动行政组织）内的人才档案；未配置人员范围时为空
     */
    public DynamicObject[] listActivityTalentFilesByPersonScope(String perscopefilterTagJson, List<Long> orgIds) {
        QFilter scopeFilter = getPersonScopeQFilter(perscopefilterTagJson);
        if (scopeFilter == null) {
            // Returns an empty array when no scope is configured, where the activity-id overload
            // returns a null value instead.
            return new DynamicObject[0];
        }
        return queryTalentFilesInScope("id,number,name", scopeFilter, orgIds);
    }

    /**
     * 人员范围内（给定行政组织时还在其下）的人才档案
     */
    private static DynamicObject[] queryTalentFilesInScope(String selectFields, QFilter scopeFilter, List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(scopeFilter);
        // Null or empty orgIds means no org restriction.
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("affiliateadminorg", "in", orgIds));
        }
        return TALENT_FILE_HELPER.query(selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 生成盘点对象：左边的人才档案新建盘点对象，右边的人才档案已有未加入的盘点对象，移入盘点组
     */
    public void generatorReviewObject(Pair<List<Long>, List<Long>> diffAndIntersection, Long activityId, Long reviewGroupId) {
        DynamicObject activity = ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivity(activityId);
        // An unknown activity changes nothing.
        if (activity == null) {
            return;
        }
        String reviewStatus = getJoinedReviewStatus(activity, reviewGroupId);
        ReviewObjectService objectService = ServiceFactory.getService(ReviewObjectService.class);
        List<DynamicObject> objs = new ArrayList<>();
        // New objects are built from the left-hand talent files, looked up by id; ids not found
        // produce no object.
        if (!diffAndIntersection.getLeft().isEmpty()) {
            for (DynamicObject talentFile : TALENT_FILE_HELPER.query("id,number,name,person,affiliateadminorg,org",
                    new QFilter[] {new QFilter("id", "in", diffAndIntersection.getLeft())})) {
                objs.add(newReviewObject(objectService, activity, talentFile));
            }
        }
        if (!diffAndIntersection.getRight().isEmpty()) {
            // The right-hand ids select this activity's existing objects for those talent files.
            objs.addAll(Arrays.asList(objectService.query("", new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                    new QFilter("talentfile", "in", diffAndIntersection.getRight())})));
        }
        for (DynamicObject obj : objs) {
            // A null or 0 group clears the group; getJoinedReviewStatus then yields UN_IN for
            // every object.
            obj.set("reviewgroup", reviewGroupId == null || reviewGroupId == 0L ? null : reviewGroupId);
            obj.set("reviewstatus", reviewStatus);
            obj.set("modifier", RequestContext.get().getCurrUserId());
        }
        // New and moved objects are saved together in one call.
        objectService.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * 人才档案的新盘点对象：活动、档案、编码、姓名、人员、行政组织、公司
     */
    private static DynamicObject newReviewObject(ReviewObjectService objectService, DynamicObject activity,
            DynamicObject talentFile) {
        // Reference fields are set from the loaded talent file. The file query must include name,
        // person, affiliateadminorg and org, as both callers select them.
        DynamicObject obj = objectService.generateEmptyDynamicObject();
        obj.set("reviewactivity", activity);
        obj.set("talentfile", talentFile);
        obj.set("number", talentFile.getString("number"));
        obj.set("name", talentFile.getString("name"));
        obj.set("person", talentFile.get("person"));
        obj.set("adminorg", talentFile.get("affiliateadminorg"));
        obj.set("company", talentFile.get("org"));
        return obj;
    }

    /**
     * 加入盘点组后的盘点状态：未加入组为未加入，活动进行中为进行中-未校准，否则待启动
     */
    private static String getJoinedReviewStatus(DynamicObject activity, Long reviewGroupId) {
        // For example, group 0 gives UN_IN, a group in a GOING activity gives GOING_UNCHECK, and
        // any other activity status gives WAIT_START.
        if (reviewGroupId == null || reviewGroupId == 0L) {
            return ObjectStatusEnum.UN_IN.getCode();
        }
        return ActivityStatusEnum.GOING.getCode().equals(activity.getString("activitystatus"))
                ? ObjectStatusEnum.GOING_UNCHECK.getCode() : ObjectStatusEnum.WAIT_START.getCode();
    }

    /**
     * 盘点对象加入、移出盘点组后刷新活动的协作数据（协作人数）
     */
    public void recordCollaborationBusinessData(Long activityId) {
        // Recounts collaborators for the activity through the collaborator service.
        ServiceFactory.getService(ReviewCollaboratorService.class).updateActivityCollaboratorNum(activityId);
    }

    /**
     * 推荐至储备池：调用人才储备池应用的服务；返回 status（1全部成功、0整体失败）、errorMsg、data（失败明细）
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> syncRecommendTalent(Map<String, Object> data) {
        // Calls the service remotely in the tdcs app with the whole data map as its single
        // argument.
        Object result = HRMServiceHelper.invokeHRMPService("tdcs", "ITalentReservePoolService", "syncRecommendTalent",
                new Object[] {data});
        if (!(result instanceof HRMServiceResult)) {
            // A result that is not an HRMServiceResult gives an empty map, without even a status
            // key.
            return new HashMap<>(0);
        }
        HRMServiceResult serviceResult = (HRMServiceResult) result;
        // A successful call whose return data is a Map is passed back as is. Any other outcome
        // becomes status "0" with the service message.
        if (serviceResult.isSuccess() && serviceResult.getReturnData() instanceof Map) {
            return (Map<String, Object>) serviceResult.getReturnData();
        }
        Map<String, Object> failed = new HashMap<>(2);
        failed.put("status", "0");
        failed.put("errorMsg", serviceResult.getMessage());
        return failed;
    }
}
