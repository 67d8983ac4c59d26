/*
 * Reads the evaluation items referenced by a set of evaluation schemes, as flat rows with one row
 * for each scheme entry.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估方案查询服务
 */
public class EvaluationSchemeQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_evaluationscheme");

    /**
     * 评估方案的评估项，每个方案分录一行
     */
    public DynamicObject[] listEvaluationSchemes(List<Long> schemeIds) {
        // Only the scheme id and each entry's item id are loaded, which keeps the rows small.
        return HELPER.queryOriginalArray("id,entryentity.evaluationitem.id",
                new QFilter[] {new QFilter("id", "in", schemeIds)});
    }
}
