/*
 * Counts employee questionnaires per review object by passing this class's oatr_employeeeval
 * helper to the shared counting routine in ReviewSuperiorEvalQueryService, so both questionnaire
 * kinds are counted alike, with 0 for objects that have none.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 对象（员工）问卷查询服务（oatr_employeeeval）
 */
public class ReviewEmpEvalQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_employeeeval");

    /**
     * 盘点对象的对象问卷数
     */
    public Map<Long, Long> getReviewObjectQuestionNum(List<Long> reviewObjIds) {
        return ReviewSuperiorEvalQueryService.countQuestionsByReviewObject(HELPER, reviewObjIds);
    }
}
