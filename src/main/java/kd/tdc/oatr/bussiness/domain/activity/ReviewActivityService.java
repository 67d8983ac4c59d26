package kd.tdc.oatr.bussiness.domain.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点活动领域服务
 */
public class ReviewActivityService {
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 盘点活动，不存在时为null
     */
    public DynamicObject getReviewActivity(Long id) {
        return ACTIVITY_HELPER.queryOne(id);
    }
}
