/*
 * Gives each page source the lowercase text used as pageSource. Compare against getNumber(), not
 * name(), because the constant names are uppercase.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * 人才地图页面来源：评估活动或活动模板（子页面参数 pageSource）
 */
public enum TalentMapPageSourceTypeEnum {
    ACTIVITY("activity"),
    TEMPLATE("template");

    private final String number;

    TalentMapPageSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
