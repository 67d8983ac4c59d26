/*
 * Reads superior-evaluation questionnaires from oatr_superioreval through one static helper.
 * Lookups by activity and evaluator, by id, or by pending status return the same three columns,
 * with the review object's name under an alias. Per-object methods either keep each evaluator's
 * newest questionnaire or count questionnaires. The counting routine is package-visible and takes
 * the helper as a parameter, so the employee questionnaire service reuses it on its own entity.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 上级评价问卷查询服务（oatr_superioreval）
 */
public class ReviewSuperiorEvalQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_superioreval");

    /**
     * 未评价状态
     */
    private static final String EVAL_STATUS_NOT_RATED = "A";

    /**
     * The alias exposes the referenced object's name as the flat column reviewobject_name in
     * original-array rows.
     */
    private static final String QUESTION_FIELDS = "id,evalstatus,reviewobject.name as reviewobject_name";

    /**
     * 评价人在该活动下的上级评价问卷，按id顺序
     */
    public DynamicObject[] listQuestionByActivity(Object activityId, Object personId) {
        // Both ids arrive as Object and go through toLong, so a null id becomes 0 and a
        // non-numeric value throws NumberFormatException.
        return HELPER.queryOriginalArray(QUESTION_FIELDS, new QFilter[] {
            new QFilter("reviewactivity.id", "=", toLong(activityId)), new QFilter("evaluator.id", "=", toLong(personId))},
                "id asc");
    }

    /**
     * 按id查询问卷，已不存在时返回null
     */
    public DynamicObject getQuestionById(Object id) {
        return HELPER.queryOriginalOne(QUESTION_FIELDS, new QFilter[] {new QFilter("id", "=", toLong(id))});
    }

    /**
     * 评价人在该活动下尚未评价的问卷
     */
    public DynamicObject[] listToBeSubmittedQuestionByActivityAndUser(long activityId, long userId) {
        // Unlike listQuestionByActivity, takes primitive ids and adds the not-rated status filter;
        // rows come back in ascending id order.
        return HELPER.queryOriginalArray(QUESTION_FIELDS, new QFilter[] {new QFilter("reviewactivity.id", "=", activityId),
            new QFilter("evaluator.id", "=", userId), new QFilter("evalstatus", "=", EVAL_STATUS_NOT_RATED)}, "id asc");
    }

    /**
     * 盘点对象 -> 评价人 -> 该评价人最近一次的问卷（id最大者）
     */
    public Map<Long, Map<Long, Set<DynamicObject>>> getReviewObjectEvalLastQuestion(List<Long> reviewObjIds) {
        // Descending id order is what lets the loop below keep the newest questionnaire per
        // evaluator.
        DynamicObject[] questions = HELPER.query("id,reviewobject,evaluator,evalstatus",
                new QFilter[] {new QFilter("reviewobject.id", "in", reviewObjIds)}, "id desc");
        // Objects without any questionnaire get no key, so callers must handle a missing entry
        // rather than an empty map.
        Map<Long, Map<Long, Set<DynamicObject>>> result = new HashMap<>(reviewObjIds.size());
        for (DynamicObject question : questions) {
            Map<Long, Set<DynamicObject>> evaluatorQuestions = result.computeIfAbsent(question.getLong("reviewobject.id"),
                    key -> new HashMap<>());
            // 按id倒序，每个评价人只取第一条（最近一次）
            evaluatorQuestions.computeIfAbsent(question.getLong("evaluator.id"), key -> {
                // The set only ever holds the first question seen for that evaluator; later rows
                // with lower ids find the key present and are skipped. Example: ids 9 and 4 for
                // evaluator 3 on object 10 give {10: {3: {question 9}}}.
                Set<DynamicObject> last = new LinkedHashSet<>();
                last.add(question);
                return last;
            });
        }
        return result;
    }

    /**
     * String.valueOf then parseLong accepts Long, Integer or numeric string values; null maps to
     * 0.
     */
    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(String.valueOf(value));
    }

    /**
     * 盘点对象的上级问卷数
     */
    public Map<Long, Long> getReviewObjectQuestionNum(List<Long> reviewObjIds) {
        return countQuestionsByReviewObject(HELPER, reviewObjIds);
    }

    /**
     * 问卷实体中各盘点对象的问卷数，没有问卷的为0（上级问卷与对象问卷共用）
     */
    static Map<Long, Long> countQuestionsByReviewObject(HRBaseServiceHelper questionHelper, List<Long> reviewObjIds) {
        // Every requested id is seeded with 0 first, so objects with no questionnaire still
        // appear; duplicate ids collapse to one key.
        Map<Long, Long> questionNum = new HashMap<>(reviewObjIds.size());
        reviewObjIds.forEach(id -> questionNum.put(id, 0L));
        for (DynamicObject question : questionHelper.query("reviewobject",
                new QFilter[] {new QFilter("reviewobject.id", "in", reviewObjIds)})) {
            // Each questionnaire row adds 1 to its object's count. Example: ids [1, 2] with two
            // rows for object 1 yield {1=2, 2=0}.
            questionNum.merge(question.getLong("reviewobject.id"), 1L, Long::sum);
        }
        return questionNum;
    }
}
