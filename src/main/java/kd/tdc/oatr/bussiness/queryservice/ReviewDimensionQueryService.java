/*
 * Reads review dimensions from oatr_reviewdimension through one shared static helper: a full
 * record for one id, or id and name for a batch of ids.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点维度查询服务
 */
public class ReviewDimensionQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewdimension");

    /**
     * 按id查询维度，不存在时返回null
     */
    public DynamicObject getReviewDimension(Long id) {
        return HELPER.queryOne(id);
    }

    /**
     * 按id查询维度（id、name），未找到的id不返回
     */
    public List<DynamicObject> getReviewDimensions(List<Long> ids) {
        // Arrays.asList wraps the query array in a fixed-size list, so adding or removing entries
        // throws UnsupportedOperationException; no sort is requested, so the order need not match
        // ids.
        return Arrays.asList(HELPER.query("id,name", new QFilter[] {new QFilter("id", "in", ids)}));
    }
}
