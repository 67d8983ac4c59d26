/*
 * Holds the dimensions chosen for the person card as value/name pairs, plus a lock flag and a help
 * text. The array is null until it is set, because no default is given.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 人员卡片上展示的其他维度
 */
public class PersonCardDimInfo {
    private CommonComboInfo[] dimensions;
    private boolean lock;
    private String helpText;

    public CommonComboInfo[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(CommonComboInfo[] dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
}
