package kd.tdc.oatr.bussiness.application;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
            return;
        }
        session.set("calibratestatus", CalibrateSessionStatusEnum.END.getCode());
        session.set("modifytime", new Date());
        SESSION_HELPER.save(session);
    }
}
