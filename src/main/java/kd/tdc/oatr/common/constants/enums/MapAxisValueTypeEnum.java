/*
 * Exposes the lowercase text used for each axis value type. Converting text back to a constant is
 * not offered here.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图坐标轴取值类型：分数（最多4位小数）或百分比（"x%"，最多2位小数）
 */
public enum MapAxisValueTypeEnum {
    SCORE("score"),
    PERCENT("percent");

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
