/*
 * Five object statuses, coded A to E in declaration order. Lookups go through getCode, since no
 * reverse mapping exists.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 盘点对象状态，编码即 oatr_reviewobject.reviewstatus 的下拉值
 */
public enum ObjectStatusEnum {
    WAIT_START("A"),
    GOING_UNCHECK("B"),
    GOING_CHECK("C"),
    END("D"),
    UN_IN("E");

    private final String code;

    ObjectStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
