/*
 * Text and font colour of one piece of block text, used for a GridBlockInfo's name and
 * description.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * 格子文本：内容与字体颜色
 */
public class GridTextInfo {
    private String text;
    private String fontColor;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFontColor() {
        return fontColor;
    }

    public void setFontColor(String fontColor) {
        this.fontColor = fontColor;
    }
}
