/*
 * Reads talent files from tdcs_talentfile by primary key, by a batch of ids, or by the job numbers
 * of their persons, each variant choosing its own field list.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人才档案查询服务（tdcs_talentfile）
 */
public class TalentFileQueryService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("tdcs_talentfile");

    /**
     * Loads the full record by primary key.
     */
    public DynamicObject getTalentFile(long talentFileId) {
        return HELPER.queryOne(talentFileId);
    }

    /**
     * 按人员工号查询人才档案：id、number、name、person（人员id）、person.number、person.name
     */
    public DynamicObject[] listTalentFileByNumbers(List<String> personNumbers) {
        // Matches on the referenced person's number, not the file's own number; a number with no
        // matching person gives no row.
        return HELPER.queryOriginalArray("id,number,name,person,person.number,person.name",
                new QFilter[] {new QFilter("person.number", "in", personNumbers)});
    }

    /**
     * 人才档案：id、雇员、人员，不存在的id不返回
     */
    public DynamicObject[] listTalentFile(List<Long> talentFileIds) {
        return HELPER.query("id,employee,person", new QFilter[] {new QFilter("id", "in", talentFileIds)});
    }

    /**
     * 按给定的id（原样）查询人才档案：id、编码、名称
     */
    public DynamicObject[] listTalentFileByOriginalArr(List<Long> talentFileIds) {
        // Same id filter as listTalentFile, but selects number and name instead of employee and
        // person.
        return HELPER.query("id,number,name", new QFilter[] {new QFilter("id", "in", talentFileIds)});
    }
}
