/*
 * Decides whether collaborators have already touched an activity's data by checking whether any of
 * its review objects was last modified by one of the given users.
 */
package kd.tdc.oatr.bussiness.domain.activity;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 协作人业务数据服务
 */
public class ReviewBusinessDataListService {
    private static final HRBaseServiceHelper REVIEW_OBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 协作人是否已在活动中产生业务数据：活动的盘点对象由其修改过
     */
    public boolean haveBusinessData(List<Long> userIds, Long activityId) {
        // An empty or null user list answers false without querying.
        if (userIds == null || userIds.isEmpty()) {
            return false;
        }
        // Both filters must hold: the object belongs to the activity, and its modifier is in the
        // user list.
        return REVIEW_OBJECT_HELPER.isExists(new QFilter[] {new QFilter("reviewactivity", "=", activityId),
                new QFilter("modifier", "in", userIds)});
    }
}
