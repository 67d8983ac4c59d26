/*
 * A service bound to review objects. Its methods query objects by activity or by id and return
 * arrays, counts per activity, or deletion flags. Whether an object has joined a review group is
 * decided in memory: a non-null reviewgroup means joined. The joined and not-joined lists each
 * reload every object of the activity and then split them.
 */
package kd.tdc.oatr.bussiness.domain.reviewobjct;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点对象服务
 */
public class ReviewObjectService extends HRBaseServiceHelper {
    public ReviewObjectService() {
        super("oatr_reviewobject");
    }

    /**
     * 盘点活动的全部盘点对象
     */
    public DynamicObject[] getReviewObjByActivityId(long activityId) {
        // Passes an empty field list to the helper and filters only by activity.
        return query("", new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
    }

    /**
     * 各盘点活动的盘点对象数
     */
    public Map<Long, Long> getReviewObjectNumByActivity(List<Long> activityIds) {
        // Only id and reviewactivity are loaded, since counting needs nothing more.
        DynamicObject[] objs = queryOriginalArray("id,reviewactivity",
                new QFilter[] {new QFilter("reviewactivity", "in", activityIds)});
        // An activity with no objects is absent from the map rather than mapped to 0. For example,
        // ids [1, 2] with two objects under 1 give {1=2}.
        Map<Long, Long> result = new HashMap<>(Arrays.stream(objs)
                .collect(Collectors.groupingBy(obj -> obj.getLong("reviewactivity"), Collectors.counting())));
        return result;
    }

    /**
     * 已加入盘点组的盘点对象
     */
    public DynamicObject[] listJoinedReviewObjects(Long activityId) {
        // Objects whose reviewgroup reference is empty are dropped.
        return Arrays.stream(getReviewObjByActivityId(activityId))
                .filter(obj -> obj.getDynamicObject("reviewgroup") != null).toArray(DynamicObject[]::new);
    }

    /**
     * 未加入盘点组的盘点对象
     */
    public DynamicObject[] listNotJoinedReviewObjects(Long activityId) {
        // The complement of listJoinedReviewObjects: only objects whose reviewgroup reference is
        // empty are kept.
        return Arrays.stream(getReviewObjByActivityId(activityId))
                .filter(obj -> obj.getDynamicObject("reviewgroup") == null).toArray(DynamicObject[]::new);
    }

    /**
     * 按id查询盘点对象（含盘点组），不存在时返回null
     */
    public DynamicObject getReviewObject(Long id) {
        return queryOne("id,reviewgroup", id);
    }

    /**
     * 按id查询盘点对象：编码、状态与上级评价人
     */
    public DynamicObject[] listReviewObject(List<Long> ids) {
        // Ids that are not found are simply missing from the result.
        return query("id,number,reviewstatus,supereval", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 盘点对象是否已删除；数据库中已不存在的id不返回
     */
    public Map<Long, Boolean> listReviewObjectIsDelete(List<Long> ids) {
        DynamicObject[] objs = query("id", new QFilter[] {new QFilter("id", "in", ids)});
        // Every id that is found maps to FALSE, and ids that are gone have no entry. Callers must
        // therefore treat a missing key as deleted.
        return Arrays.stream(objs).collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> Boolean.FALSE));
    }

    /**
     * 已加入盘点组、属于这些人才档案的盘点对象：人才档案（id、名称）与盘点组名称
     */
    public DynamicObject[] listJoinedReviewObjectsByTalentFileIds(Long activityId, List<Long> talentFileIds) {
        // The activity and talent-file filters run in the query, while the joined check runs
        // afterwards in memory.
        return Arrays.stream(query("talentfile,reviewgroup", new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                new QFilter("talentfile", "in", talentFileIds)}))
                .filter(obj -> obj.getDynamicObject("reviewgroup") != null).toArray(DynamicObject[]::new);
    }
}
