/*
 * A service bound to review activities. It loads an activity, tells whether it is still open
 * (waiting to start or in progress) or has ended, and lists the activity's review objects limited
 * by the current user's data rule from HRCSDataPermissionService.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Arrays;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动查询服务
 */
public class ReviewActivityQueryService extends HRBaseServiceHelper {
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    public ReviewActivityQueryService() {
        super("oatr_reviewactivity");
    }

    /**
     * 盘点活动，不存在时返回null
     */
    public DynamicObject getReviewActivity(Object activityId) {
        return queryOne(activityId);
    }

    /**
     * 盘点活动是否已结束：存在且状态不是未开始、进行中
     */
    public boolean getReviewActivityEnd(Object activityId) {
        DynamicObject activity = getReviewActivity(activityId);
        // A missing activity counts as not ended. So false can mean either that the activity is
        // still open or that it does not exist.
        return activity != null && !getReviewActivityIng(activity);
    }

    /**
     * 盘点活动是否未开始或进行中
     */
    public boolean getReviewActivityIng(DynamicObject reviewActivity) {
        String status = reviewActivity.getString("activitystatus");
        // Only WAIT_START and GOING count as open. Any other status, including null, counts as
        // ended.
        return ActivityStatusEnum.WAIT_START.getCode().equals(status) || ActivityStatusEnum.GOING.getCode().equals(status);
    }

    /**
     * 当前用户有数据权限的盘点对象
     */
    public DynamicObject[] getReviewObjectWithPerm(Object activityId) {
        // The rule belongs to the user in the current request context and is fetched again on
        // every call.
        QFilter dataRule = ServiceFactory.getService(HRCSDataPermissionService.class)
                .getDataRule(RequestContext.get().getCurrUserId());
        QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);
        // The activity filter and the data rule are passed together as a two-element filter array.
        return REVIEW_OBJECT_HELPER.query("id,number,name,reviewstatus,reviewgroup",
                Arrays.asList(activityFilter, dataRule).toArray(new QFilter[0]));
    }
}
