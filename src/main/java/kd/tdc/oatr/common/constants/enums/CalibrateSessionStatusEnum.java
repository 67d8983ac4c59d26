/*
 * Binds each calibration session status to a code, a default Chinese name and a resource key.
 * getName turns a code into the localized name through ResManager.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 校准会状态，编码即 oatr_calibratesession.calibratestatus 的下拉值
 */
public enum CalibrateSessionStatusEnum {
    WAIT_START("A", "待启动", "CalibrateSessionStatusEnum_0"),
    GOING("B", "进行中", "CalibrateSessionStatusEnum_1"),
    END("C", "已结束", "CalibrateSessionStatusEnum_2");

    private final String code;
    private final String name;
    private final String resKey;

    CalibrateSessionStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 状态编码对应的显示名称，未知编码返回空串
     */
    public static String getName(String code) {
        // Scans the three constants in order. Because equals is called on the constant's code, a
        // null argument simply matches nothing and yields an empty string.
        for (CalibrateSessionStatusEnum status : values()) {
            if (status.code.equals(code)) {
                // Looked up on each call from the default text and key in the tdc-oatr-common
                // project; for example, getName("B") gives the localized 进行中.
                return ResManager.loadKDString(status.name, status.resKey, "tdc-oatr-common");
            }
        }
        return "";
    }
}
