/*
 * A service bound to online calibration rows. It loads rows by id or by session, normalises empty
 * placement and reason fields, and counts how many rows in each session were moved to a different
 * placement.
 */
package kd.tdc.oatr.bussiness.queryservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准查询服务：校准会中每个盘点对象一行，记录校准前、校准后落位（"格子自定义编码-格子编码"，如"01-2"）及原因
 */
public class OnlineCalibrationQueryService extends HRBaseServiceHelper {

    public OnlineCalibrationQueryService() {
        super("oatr_onlinecalibration");
    }

    /**
     * 按id查询在线校准数据，顺序与传入的id一致；落位与原因为空时取空串
     */
    public DynamicObject[] listOnlineCalibrationOriginalData(List<Long> ids) {
        // Rows are first indexed by id so they can be returned in the caller's order below.
        Map<Long, DynamicObject> rows = new HashMap<>(ids.size());
        for (DynamicObject row : query("id,person,reviewobject,calibratebefore,calibrateresult,calibratereason",
                new QFilter[] {new QFilter("id", "in", ids)})) {
            // Null placements and reasons become "", so callers can use them as strings without
            // null checks.
            for (String field : new String[] {"calibratebefore", "calibrateresult", "calibratereason"}) {
                if (row.getString(field) == null) {
                    row.set(field, "");
                }
            }
            rows.put(row.getLong("id"), row);
        }
        // The output follows the input order, and unknown ids are dropped. For example, ids [3, 1,
        // 9] where only 1 and 3 exist give [row 3, row 1].
        return ids.stream().map(rows::get).filter(row -> row != null).toArray(DynamicObject[]::new);
    }

    /**
     * 校准会的全部在线校准数据
     */
    public DynamicObject[] getOnlineCalibrationOriginalData(long sessionId) {
        return query("id,person,reviewobject,calibratebefore,calibrateresult,calibratereason",
                new QFilter[] {new QFilter("calibratesession.id", "=", sessionId)});
    }

    /**
     * 按id查询一行在线校准数据，不存在时返回null
     */
    public DynamicObject getOnlineCalibration(Long id) {
        return queryOne("id,employee,person", id);
    }

    /**
     * 在线校准id对应的盘点对象
     */
    public DynamicObject[] listOnlineCalibrationReviewObjId(List<Long> ids) {
        return query("id,reviewobject", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 各校准会已调整的人数：校准结果非空且与校准前不同
     */
    public Map<Long, Integer> queryCalibrationSessionAdjustNum(List<Long> sessionIds) {
        Map<Long, Integer> adjustNum = new HashMap<>(sessionIds.size());
        // Every requested session is seeded with 0, so a session with no adjustments still shows
        // up in the result.
        sessionIds.forEach(sessionId -> adjustNum.put(sessionId, 0));
        for (DynamicObject row : query("calibratesession,calibratebefore,calibrateresult",
                new QFilter[] {new QFilter("calibratesession.id", "in", new ArrayList<>(sessionIds))})) {
            String result = row.getString("calibrateresult");
            // Both sides are trimmed before comparing. A before value of "01-2" with a result of "
            // 01-2 " does not count, while a result of "02-3" counts once. A blank result never
            // counts.
            if (result != null && !result.trim().isEmpty() && !result.trim().equals(String.valueOf(row.getString("calibratebefore")).trim())) {
                adjustNum.merge(row.getLong("calibratesession.id"), 1, Integer::sum);
            }
        }
        return adjustNum;
    }
}
