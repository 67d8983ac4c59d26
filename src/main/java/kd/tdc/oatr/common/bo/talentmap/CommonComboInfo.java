/*
 * A value and display name pair, reused for axis options, person-card dimensions and strategy
 * choices across the talent-map types.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 下拉选项：值与名称
 */
public class CommonComboInfo {
    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
