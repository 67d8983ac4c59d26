/*
 * Reads and updates calibration session records through one shared entity helper. One method marks
 * a single session as ended and stamps its modify time. The other builds a display name for each
 * session of an activity from the session's two axis dimensions.
 */
package kd.tdc.oatr.bussiness.application;

import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 校准会应用服务
 */
public class CalibrateSessionApplicationService {
    private static final HRBaseServiceHelper SESSION_HELPER = new HRBaseServiceHelper("oatr_calibratesession");

    /**
     * 直接结束校准会（校准会中没有校准对象时）
     */
    public void finishCalibrate(long sessionId) {
        DynamicObject session = SESSION_HELPER.queryOne(sessionId);
        if (session == null) {
            // An unknown session id is ignored and nothing is saved.
            return;
        }
        session.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
        session.set("modifytime", new Date());
        SESSION_HELPER.save(session);
    }

    /**
     * 活动下各校准会自身记录的宫格地图名称（横轴维度+纵轴维度），键为校准会id；未记录维度的校准会不返回
     */
    public Map<String, String> getSessionTalentMapName(Long activityId) {
        // Only the id and the two axis dimension references are loaded, for every session of the
        // activity.
        DynamicObject[] sessions = SESSION_HELPER.query("id,xaxisdim,yaxisdim",
                new QFilter[] {new QFilter("reviewactivity.id", "=", activityId)});
        Map<String, String> sessionMapName = new HashMap<>(sessions.length);
        for (DynamicObject session : sessions) {
            String xAxisDimName = HRDyObjectPropUtil.getName(session.getDynamicObject("xaxisdim"));
            String yAxisDimName = HRDyObjectPropUtil.getName(session.getDynamicObject("yaxisdim"));
            // Both axis names must be non-empty. For example, x "Performance" and y "Potential"
            // give "Performance+Potential", stored under the session id as a string.
            if (HRStringUtils.isNotEmpty(xAxisDimName) && HRStringUtils.isNotEmpty(yAxisDimName)) {
                sessionMapName.put(String.valueOf(session.getPkValue()), MessageFormat.format("{0}+{1}", xAxisDimName, yAxisDimName));
            }
        }
        return sessionMapName;
    }
}
