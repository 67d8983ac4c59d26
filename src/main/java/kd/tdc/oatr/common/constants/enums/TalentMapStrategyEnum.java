/*
 * Pairs each reference strategy code with a default display text and a resource key. The localized
 * text is looked up again on every getValue call rather than stored in the constant.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 人才地图引用策略，编号即 talentmapentry.referstrategy 的下拉值
 */
public enum TalentMapStrategyEnum {
    ADJUST("A", "允许调整", "TalentMapStrategyEnum_0"),
    ADJUST_UNLOCK("B", "仅可调整未锁定条件", "TalentMapStrategyEnum_1"),
    UN_ADJUST("C", "不允许调整", "TalentMapStrategyEnum_2");

    private final String number;
    private final String value;
    private final String resKey;

    TalentMapStrategyEnum(String number, String value, String resKey) {
        this.number = number;
        this.value = value;
        this.resKey = resKey;
    }

    public String getNumber() {
        return number;
    }

    /**
     * 显示名称
     */
    public String getValue() {
        // Loaded from the default text and key in the tdc-oatr-common project each time this is
        // called.
        return ResManager.loadKDString(value, resKey, "tdc-oatr-common");
    }

    /**
     * 编号对应的显示名称，空或未知编号返回空串
     */
    public static String getValueByNumber(String number) {
        for (TalentMapStrategyEnum strategy : values()) {
            // Comparing from the constant's side means a null number matches nothing and falls
            // through to the empty string. For example, getValueByNumber("C") gives the localized
            // 不允许调整 text.
            if (strategy.number.equals(number)) {
                return strategy.getValue();
            }
        }
        return "";
    }
}
