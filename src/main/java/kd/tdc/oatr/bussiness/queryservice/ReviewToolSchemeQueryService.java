/*
 * Reads tool schemes from oatr_reviewtoolscheme together with the evaluation items on their entry
 * rows.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具方案查询服务
 */
public class ReviewToolSchemeQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewtoolscheme");

    /**
     * 工具方案及其评估项：每个方案分录行一行（id, entryentity.evaluationitem.id），无分录时评估项为0
     */
    public DynamicObject[] listReviewToolSchemes(List<Long> schemeIds) {
        // Scheme ids that do not exist produce no rows, and no sort is requested; callers needing
        // one list per scheme must group rows by id.
        return HELPER.queryOriginalArray("id,entryentity.evaluationitem.id",
                new QFilter[] {new QFilter("id", "in", schemeIds)});
    }
}
