/*
 * Loads an activity template together with its talent map entries, falling back to a blank
 * template instead of null.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估活动模板查询服务
 */
public class ReviewActivityTplQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewactivitytpl");

    /**
     * 模板及其人才地图分录（talentmapentry）；模板不存在时返回没有地图的空模板，不返回null
     */
    public DynamicObject getReviewActivityTplTalentMapConfig(Long templateId) {
        DynamicObject template = HELPER.queryOne(templateId);
        // The fallback comes from generateEmptyDynamicObject and is not saved. Callers must not
        // take it to mean the template exists.
        return template == null ? HELPER.generateEmptyDynamicObject() : template;
    }
}
