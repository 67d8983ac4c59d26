package kd.tdc.oatr.common.constants.enums;

/**
 * 维度值按人才地图坐标轴校验的结果
 */
public enum MapValidateResultCode {
    /**
     * 通过
     */
    SUCCESS,
    /**
     * 不是数值，或与坐标轴取值类型（分数/百分比）不符
     */
    NOT_NUMBER,
    /**
     * 小数位数超出取值类型允许的精度
     */
    OVER_SCALE,
    /**
     * 不在坐标轴刻度范围内
     */
    OUT_OF_RANGE
}
