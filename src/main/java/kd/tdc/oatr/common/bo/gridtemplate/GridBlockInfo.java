/*
 * One block of a grid template: its number, a custom number stored beside it, name and description
 * texts that each carry a font colour, and a background colour; GridConfigInfo holds a list of
 * these.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

/**
 * 宫格中的一个格子
 */
public class GridBlockInfo {
    private String number;
    private String customNumber;
    /**
     * name and desc are GridTextInfo objects and stay null until set.
     */
    private GridTextInfo name;
    private GridTextInfo desc;
    private String backColor;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public GridTextInfo getName() {
        return name;
    }

    public void setName(GridTextInfo name) {
        this.name = name;
    }

    public GridTextInfo getDesc() {
        return desc;
    }

    public void setDesc(GridTextInfo desc) {
        this.desc = desc;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
