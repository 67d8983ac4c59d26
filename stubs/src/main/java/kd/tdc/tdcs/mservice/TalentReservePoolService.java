// Stand-in for the sibling tdcs talent reserve pool micro-service (ITalentReservePoolService): records recommendations in the store (tdcs_recommendtalent) and answers per entry from them.
package kd.tdc.tdcs.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class TalentReservePoolService {
    private TalentReservePoolService() {
    }

    /**
     * args[0]: {org, recommendsource, data: [{employee, recommendintopool, recommendemp, recommendreason}]}. Answers
     * {status: "1" when every entry is recorded, else "2", data: [{employee, recommendintopool, errorMsg}] of the refused}.
     */
    @SuppressWarnings("unchecked")
    public static HRMServiceResult syncRecommendTalent(Object[] args) {
        Map<String, Object> recommend = (Map<String, Object>) args[0];
        List<Map<String, Object>> failures = new ArrayList<>();
        for (Map<String, Object> entry : (List<Map<String, Object>>) recommend.get("data")) {
            Object employee = entry.get("employee");
            Object pool = entry.get("recommendintopool");
            if (!DataStore.query("tdcs_recommendtalent", DataStore.filters(new QFilter("employee", "=", String.valueOf(employee)),
                    new QFilter("recommendintopool", "=", pool)), null).isEmpty()) {
                Map<String, Object> failure = new HashMap<>(entry);
                failure.put("errorMsg", "该员工已被推荐至此储备池。");
                failures.add(failure);
                continue;
            }
            DynamicObject record = EntityMetadataCache.getDataEntityType("tdcs_recommendtalent").createInstance();
            record.set("org", recommend.get("org"));
            record.set("employee", String.valueOf(employee));
            record.set("recommendintopool", pool);
            record.set("recommendemp", entry.get("recommendemp"));
            record.set("recommendreason", entry.get("recommendreason"));
            DataStore.save(record);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("status", failures.isEmpty() ? "1" : "2");
        result.put("data", failures);
        return new HRMServiceResult(true, result, null);
    }
}
