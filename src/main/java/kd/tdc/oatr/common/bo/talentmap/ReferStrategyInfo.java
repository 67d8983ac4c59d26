/*
 * Carries the map's current reference strategy by number and name, the selectable strategies as
 * value/name pairs, a visibility flag and a help text. Nothing here ties the name to the number;
 * TalentMapStrategyEnum.getValueByNumber is one way to derive the name.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 引用策略：当前策略、可选策略、是否显示
 */
public class ReferStrategyInfo {
    private String number;
    private String name;
    /**
     * False on a new instance, so the strategy stays hidden unless this is set.
     */
    private boolean visible;
    private String helpText;
    private CommonComboInfo[] strategyTypeInfos;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public CommonComboInfo[] getStrategyTypeInfos() {
        return strategyTypeInfos;
    }

    public void setStrategyTypeInfos(CommonComboInfo[] strategyTypeInfos) {
        this.strategyTypeInfos = strategyTypeInfos;
    }
}
