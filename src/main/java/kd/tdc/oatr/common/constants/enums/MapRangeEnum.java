/*
 * Has a single constant whose text is left; no other closing direction is defined.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 坐标轴刻度区间的闭合方向
 */
public enum MapRangeEnum {
    LEFT("left");

    private final String value;

    MapRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
