/*
 * Uses the same four codes, A to D, as the activity statuses, but as a separate enum with no
 * reverse lookup.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点计划状态，编码即 oatr_reviewplans.planstatus 的下拉值
 */
public enum PlanStatusEnum {
    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    PlanStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
