/*
 * Pairs one grid block number with its ratio, both as strings, so a percent sign stays in the text
 * and nothing is parsed.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 一个格子的建议分布比例（如"20%"）
 */
public class MapBlockRatioInfo {
    private String gridBlockNo;
    private String ratio;

    public String getGridBlockNo() {
        return gridBlockNo;
    }

    public void setGridBlockNo(String gridBlockNo) {
        this.gridBlockNo = gridBlockNo;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}
