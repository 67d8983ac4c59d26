/*
 * Read access to grid templates. The other two methods load the full template and then take one
 * field from it.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 宫格模板查询服务
 */
public class GridTemplateQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_gridtemplate");

    /**
     * 按id查询宫格模板，不存在时返回null
     */
    public DynamicObject getGridTemplate(Long id) {
        return HELPER.queryOne(id);
    }

    /**
     * 宫格模板的宫格配置JSON（GridConfigInfo），模板不存在时返回null
     */
    public String getGridConfigInfo(long id) {
        DynamicObject gridTemplate = getGridTemplate(id);
        // The configuration is returned as the raw stored string. Parsing it is left to the
        // caller.
        return gridTemplate == null ? null : gridTemplate.getString("gridconfig_tag");
    }

    /**
     * 宫格模板的最后更新时间；从未更新（或模板不存在）时为最早时间，不返回null
     */
    public Date getUpdateTime(Long id) {
        DynamicObject gridTemplate = getGridTemplate(id);
        Date updateTime = gridTemplate == null ? null : gridTemplate.getDate("updatetime");
        // Epoch zero stands in for a missing value, so callers can compare dates without a null
        // check. A template that was never updated and one that does not exist give the same
        // result.
        return updateTime == null ? new Date(0L) : updateTime;
    }
}
