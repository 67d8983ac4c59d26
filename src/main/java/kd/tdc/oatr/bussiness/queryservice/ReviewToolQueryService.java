package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具查询服务
 */
public class ReviewToolQueryService extends HRBaseServiceHelper {
    public ReviewToolQueryService() {
        super("oatr_reviewtool");
    }

    /**
     * 盘点活动的盘点工具，不存在时返回null
     */
    public DynamicObject getReviewToolByActivityId(Long activityId) {
        return queryOne("", new QFilter[] {new QFilter("reviewactivity", "=", activityId)});
    }

    public DynamicObject getReviewToolByPkId(Object pk) {
        return queryOne(pk);
    }

    /**
     * 盘点活动的盘点工具id，不存在时返回null
     */
    public Long queryReviewToolId(Long activityId) {
        DynamicObject tool = getReviewToolByActivityId(activityId);
        return tool == null ? null : tool.getLong("id");
    }
}
