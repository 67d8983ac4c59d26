/*
 * Reads the online calibration rows bound to one calibration session, with only their id, review
 * object and person loaded.
 */
package kd.tdc.oatr.bussiness.domain.calibrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 在线校准领域服务
 */
public class OnlineCalibrationDomainService {
    private static final HRBaseServiceHelper ONLINE_CALIBRATION_HELPER = new HRBaseServiceHelper("oatr_onlinecalibration");

    /**
     * 校准会已绑定的在线校准数据（含评审对象、人员）
     */
    public DynamicObject[] queryReviewByCalibration(long sessionId) {
        // Matches on the session's id through the calibratesession reference, so a session with no
        // rows gives an empty array.
        return ONLINE_CALIBRATION_HELPER.query("id,reviewobject,person",
                new QFilter[] {new QFilter("calibratesession.id", "=", sessionId)});
    }
}
