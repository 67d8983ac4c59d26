/*
 * Serves the online calibration screens. It reads pre-calibration placements from review objects,
 * collects records from other ended sessions and converts placements to display paths and back. It
 * also checks whether calibration may start or finish. The two conversions read grid blocks from
 * the map config held in a per-thread slot, so showTalentMap must run earlier on the same thread;
 * otherwise they find no blocks. The slot keeps its value until showTalentMap is called again.
 */
package kd.tdc.oatr.bussiness.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 在线校准应用服务。落位（position）形如"01-2"：格子自定义编码-格子编码；
 * 显示路径（path）形如"明星员工 (01)"：格子名称 (格子自定义编码)。
 * 两者按本次请求显示的人才地图转换，该地图由先行的查询记下（见 showTalentMap）。
 */
public class OnlineCalibrationApplicationService {
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");
    private static final HRBaseServiceHelper CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");
    /**
     * Per-thread talent map config JSON; only gridBlocks reads it.
     */
    private static final ThreadLocal<String> SHOWN_MAP_CONFIG = new ThreadLocal<>();

    /**
     * 记下本次请求显示的人才地图配置（talentmapconfig_tag）：校准会的地图快照，待开始时活动的地图，预览选中的地图
     */
    public static void showTalentMap(String mapConfig) {
        SHOWN_MAP_CONFIG.set(mapConfig);
    }

    /**
     * 盘点对象在人才地图 mapId 上的校准前落位
     */
    public Map<Long, String> getCalibrateResultBefore(DynamicObject[] reviewObjects, String mapId) {
        // The result is keyed by review object id, and when an object has several rows for the
        // same mapId the last row wins. A null mapId matches nothing and yields an empty map.
        Map<Long, String> before = new HashMap<>(reviewObjects.length);
        for (DynamicObject reviewObject : reviewObjects) {
            for (DynamicObject row : reviewObject.getDynamicObjectCollection("entryentity_mapbefore")) {
                if (mapId != null && mapId.equals(row.getString("mapbeforekey"))) {
                    before.put(reviewObject.getLong("id"), row.getString("mapbeforevalue"));
                }
            }
        }
        return before;
    }

    /**
     * 盘点对象在同一人才地图上、已结束的其他校准会中的校准记录（talentMapId 为空时不限地图）
     */
    public Map<Long, List<Map<String, String>>> queryCalibrationHistory(long sessionId, String talentMapId, List<Long> reviewObjIds) {
        Map<Long, List<Map<String, String>>> history = new HashMap<>(reviewObjIds.size());
        // The current session is excluded and only sessions in END status count, so a running
        // session's records never show up as history.
        QFilter filter = new QFilter("reviewobject.id", "in", reviewObjIds)
                .and(new QFilter("calibratesession.id", "!=", sessionId))
                .and(new QFilter("calibratesession.calibratestatus", "=", CalibrateSessionStatusEnum.END.getCode()));
        // A null or empty talentMapId adds no map condition, so history from every map is
        // returned.
        if (talentMapId != null && !talentMapId.isEmpty()) {
            filter.and(new QFilter("calibratesession.talentmap", "=", talentMapId));
        }
        // Rows are ordered by session id, so each object's list follows session id order.
        for (DynamicObject row : CALIBRATION_HELPER.query("reviewobject,calibratesession,calibratebefore,calibrateresult,calibratereason",
                new QFilter[] {filter}, "calibratesession.id")) {
            Map<String, String> record = new LinkedHashMap<>(4);
            record.put("sessionName", row.getString("calibratesession.name"));
            record.put("beforeCalibrate", row.getString("calibratebefore"));
            record.put("calibrateResult", row.getString("calibrateresult"));
            record.put("calibrateReason", row.getString("calibratereason"));
            // Objects with no matching history are absent from the result rather than mapped to an
            // empty list.
            history.computeIfAbsent(row.getLong("reviewobject.id"), key -> new ArrayList<>()).add(record);
        }
        return history;
    }

    /**
     * 落位转显示路径："01-2" -> "明星员工 (01)"
     */
    public String transCalibratePositionToPath(String position) {
        if (position == null || position.trim().isEmpty()) {
            return "";
        }
        // For "01-2", splitting on "-" gives ["01", "2"]. A custom number that itself contains "-"
        // gives more than two parts and returns "".
        String[] parts = position.trim().split("-");
        if (parts.length != 2) {
            return "";
        }
        for (JSONObject block : gridBlocks()) {
            // Both the custom number and the block number must match. A block {customNumber "01",
            // number "2", name.text "Star"} yields "Star (01)".
            if (parts[0].equals(block.getString("customNumber")) && parts[1].equals(block.getString("number"))) {
                return blockName(block) + " (" + parts[0] + ")";
            }
        }
        // With no matching block, the name is left empty, e.g. " (01)".
        return " (" + parts[0] + ")";
    }

    /**
     * 显示路径转落位："明星员工 (01)" -> "01-2"
     */
    public String transCalibratePathToPosition(String path) {
        if (path == null || path.trim().isEmpty()) {
            return "";
        }
        // "Star (01)" splits on parentheses into ["Star ", "01"]; the trailing empty piece after
        // ")" is dropped by split. A name containing parentheses gives more parts and returns "".
        String[] parts = path.trim().split("[()]");
        if (parts.length != 2) {
            return "";
        }
        String name = parts[0].trim();
        for (JSONObject block : gridBlocks()) {
            // The path " (01)" produced when no block matched splits into ["", "01"]. It maps back
            // only to a block with that custom number and a blank name.
            if (parts[1].equals(block.getString("customNumber")) && name.equals(blockName(block))) {
                return parts[1] + "-" + block.getString("number");
            }
        }
        return "";
    }

    /**
     * 开始/完成校准的条件，返回不满足的条件编码；空表示可以操作
     */
    public List<String> validateCalibrateCondition(long activityId, long sessionId, String collaborationFlag, List<String> requiredSessionStatus) {
        List<String> errors = new ArrayList<>(2);
        DynamicObject session = SESSION_HELPER.queryOne(sessionId);
        // A missing session or activity returns at once, because every later check dereferences
        // both; if both are missing, both codes are returned.
        if (session == null) {
            errors.add("sessionEmptyError");
        }
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        if (activity == null) {
            errors.add("activityEmptyError");
        }
        if (!errors.isEmpty()) {
            return errors;
        }
        if (!isAdminOrOrganizer(activity, session)) {
            errors.add("organizerError");
        }
        if (!ActivityStatusEnum.GOING.getCode().equals(activity.getString("activitystatus"))) {
            errors.add("activityStatusError");
        }
        String talentMap = session.getString("talentmap");
        // The session's talentmap value must equal the string form of the primary key of one of
        // the activity's talent map entries.
        boolean mapExists = activity.getDynamicObjectCollection("talentmapentry").stream()
                .anyMatch(entry -> String.valueOf(entry.getPkValue()).equals(talentMap));
        if (!mapExists) {
            errors.add("talentMapError");
        }
        // The caller passes the statuses allowed for the operation, so the same checks serve both
        // start and finish; the list must not be null.
        if (!requiredSessionStatus.contains(session.getString("calibratestatus"))) {
            errors.add("calibrateStatusError");
        }
        return errors;
    }

    /**
     * 当前用户是活动管理员（创建人）或校准会组织者
     */
    public boolean isAdminOrOrganizer(DynamicObject activity, DynamicObject session) {
        // The current user passes as the activity creator, or through any organizer row whose
        // fbasedataid.id equals the user id.
        long userId = RequestContext.get().getCurrUserId();
        if (activity.getLong("creator.id") == userId) {
            return true;
        }
        return session.getDynamicObjectCollection("organizers").stream()
                .anyMatch(organizer -> organizer.getLong("fbasedataid.id") == userId);
    }

    /**
     * 本次请求显示的人才地图的格子
     */
    private static List<JSONObject> gridBlocks() {
        // The config is parsed again on every call into a new list. The list is empty when no
        // config was recorded, or when gridData or gridBlocks is absent.
        String config = SHOWN_MAP_CONFIG.get();
        List<JSONObject> blocks = new ArrayList<>();
        if (config == null || config.isEmpty()) {
            return blocks;
        }
        JSONObject gridData = JSON.parseObject(config).getJSONObject("gridData");
        JSONArray gridBlocks = gridData == null ? null : gridData.getJSONArray("gridBlocks");
        if (gridBlocks != null) {
            // Each array element is cast to JSONObject.
            gridBlocks.forEach(block -> blocks.add((JSONObject) block));
        }
        return blocks;
    }

    private static String blockName(JSONObject block) {
        // A block without a name object gets an empty name, which is what the fallback path
        // matches.
        JSONObject name = block.getJSONObject("name");
        return name == null ? "" : String.valueOf(name.getString("text")).trim();
    }
}
