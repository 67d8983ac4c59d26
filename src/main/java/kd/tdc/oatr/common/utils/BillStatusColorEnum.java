/*
 * Three color pairs as hex strings, foreground first. BillStatusColorUtil copies them into control
 * metadata under the keys foreColor and backColor.
 */
package kd.tdc.oatr.common.utils;

/**
 * 单据状态标签的颜色（前景色、背景色）
 */
public enum BillStatusColorEnum {
    BLUE("#276FF5", "#EBF2FF"),
    GREEN("#1BA854", "#EBF8F0"),
    GREY("#666666", "#F2F2F2");

    private final String foreColor;
    private final String backColor;

    BillStatusColorEnum(String foreColor, String backColor) {
        this.foreColor = foreColor;
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public String getBackColor() {
        return backColor;
    }
}
