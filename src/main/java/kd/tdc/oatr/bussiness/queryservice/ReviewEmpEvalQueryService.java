package kd.tdc.oatr.bussiness.queryservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
        Map<Long, Long> questionNum = new HashMap<>(reviewObjIds.size());
        for (DynamicObject question : HELPER.query("reviewobject", new QFilter[] {new QFilter("reviewobject.id", "in", reviewObjIds)})) {
            questionNum.merge(question.getLong("reviewobject.id"), 1L, Long::sum);
        }
        return questionNum;
    }
}
