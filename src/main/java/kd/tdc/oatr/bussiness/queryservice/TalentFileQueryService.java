package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案查询服务（tdcs_talentfile）
 */
public class TalentFileQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    public DynamicObject getTalentFile(long talentFileId) {
        return HELPER.queryOne(talentFileId);
    }
}
