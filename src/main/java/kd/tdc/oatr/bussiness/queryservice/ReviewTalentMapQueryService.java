package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估活动人才地图查询服务
 */
public class ReviewTalentMapQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 活动及其指定的一个人才地图：talentmapentry 只保留 id = mapId 的行；活动不存在时返回null
     */
    public DynamicObject getOneTalentMapConfig(Long activityId, Long mapId) {
        DynamicObject activity = HELPER.queryOne(activityId);
        if (activity == null) {
            return null;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        talentMapEntry.removeIf(talentMap -> talentMap.getLong("id") != mapId);
        return activity;
    }

    /**
     * 活动及其人才地图（talentmapentry）和维度（dimesionentry），活动不存在时返回null
     */
    public DynamicObject getReviewDimensionAndTalentMapActivity(long activityId) {
        return HELPER.queryOne(activityId);
    }
}
