package kd.tdc.oatr.bussiness.queryservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点计划查询服务
 */
public class ReviewPlansQueryService extends HRBaseServiceHelper {
    /**
     * Binds HRBaseServiceHelper to oatr_reviewplans and adds no methods, so callers use the
     * inherited queries.
     */
    public ReviewPlansQueryService() {
        super("oatr_reviewplans");
    }
}
