/*
 * Loads a calibration session by id and, as a side effect, passes the session's stored talent map
 * configuration to the application service for display.
 */
package kd.tdc.oatr.bussiness.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.application.OnlineCalibrationApplicationService;

/**
 * 校准会查询服务
 */
public class CalibrateSessionQueryService extends HRBaseServiceHelper {

    public CalibrateSessionQueryService() {
        super("oatr_calibratesession");
    }

    /**
     * 按id查询校准会（含引用的活动、坐标维度），不存在时返回null；记下其地图快照为显示的人才地图
     */
    public DynamicObject getCalibrateSession(Long id) {
        // The display call runs only when the session exists, so a missing id returns null with no
        // side effect.
        DynamicObject session = queryOne(id);
        if (session != null) {
            OnlineCalibrationApplicationService.showTalentMap(session.getString("talentmapconfig_tag"));
        }
        return session;
    }
}
