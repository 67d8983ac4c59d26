/*
 * Each constant carries a one-letter code. No lookup by code is provided, so callers compare
 * getCode() results directly.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点活动状态，编码即 oatr_reviewactivity.activitystatus 的下拉值
 */
public enum ActivityStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
