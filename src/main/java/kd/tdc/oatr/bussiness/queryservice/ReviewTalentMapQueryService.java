/*
 * Loads a review activity from oatr_reviewactivity and narrows its talentmapentry rows to one map,
 * either a requested id or the default. The narrowing edits the loaded activity's collection in
 * place; showFirstMap then passes the first remaining row's talentmapconfig_tag to
 * OnlineCalibrationApplicationService.showTalentMap before the activity is returned. The plain
 * lookups return the activity unchanged.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;

/**
 * 评估活动人才地图查询服务
 */
public class ReviewTalentMapQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    /**
     * 活动及其指定的一个人才地图：talentmapentry 只保留 id = mapId 的行；活动或该地图不存在时返回null。该地图记为显示的人才地图
     */
    public DynamicObject getOneTalentMapConfig(Long activityId, Long mapId) {
        DynamicObject activity = getReviewTalentMapActivity(activityId);
        if (activity == null) {
            return null;
        }
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        // Rows are removed from the loaded object itself, leaving only rows whose id equals mapId;
        // mapId is unboxed for the comparison, so a null mapId throws NullPointerException.
        talentMapEntry.removeIf(talentMap -> talentMap.getLong("id") != mapId);
        // When no row matches, null is returned and showTalentMap is not called.
        return talentMapEntry.isEmpty() ? null : showFirstMap(activity);
    }

    /**
     * 活动及其默认人才地图：talentmapentry 只保留默认地图的行；活动不存在时返回null。该地图记为显示的人才地图
     */
    public DynamicObject getDefaultTalentMapConfig(Long activityId) {
        DynamicObject activity = getReviewTalentMapActivity(activityId);
        if (activity == null) {
            return null;
        }
        activity.getDynamicObjectCollection("talentmapentry").removeIf(talentMap -> !talentMap.getBoolean("isdefaultmap"));
        // Unlike getOneTalentMapConfig, an activity with no default map is still returned, with an
        // empty entry, and showTalentMap receives null.
        return showFirstMap(activity);
    }

    /**
     * Only the first row is shown; with several default rows the others stay in the entry.
     */
    private static DynamicObject showFirstMap(DynamicObject activity) {
        DynamicObjectCollection talentMapEntry = activity.getDynamicObjectCollection("talentmapentry");
        OnlineCalibrationApplicationService.showTalentMap(talentMapEntry.isEmpty() ? null : talentMapEntry.get(0).getString("talentmapconfig_tag"));
        return activity;
    }

    /**
     * 活动及其全部人才地图（talentmapentry：横纵轴维度、是否默认）
     */
    public DynamicObject getReviewTalentMapActivity(Long activityId) {
        return HELPER.queryOne(activityId);
    }

    /**
     * 活动及其人才地图（talentmapentry）和维度（dimesionentry），活动不存在时返回null
     */
    public DynamicObject getReviewDimensionAndTalentMapActivity(long activityId) {
        // Delegates to getReviewTalentMapActivity, boxing the primitive id, and returns the same
        // full record.
        return getReviewTalentMapActivity(activityId);
    }
}
