/*
 * Loads full evaluation item records for a list of ids through the helper's loadDynamicObjectArray
 * call.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估项查询服务
 */
public class EvaluationItemQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_evaluationitem");

    /**
     * 按id查询评估项，未找到的id不返回
     */
    public DynamicObject[] queryEvaluationItem(List<Long> ids) {
        // Only the id-in filter is applied, so the result size can be smaller than the input.
        return HELPER.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }
}
