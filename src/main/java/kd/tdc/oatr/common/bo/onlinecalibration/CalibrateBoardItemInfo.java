/*
 * Carries the suggested, pre-calibration and post-calibration ratios of one grid block on the
 * calibration board, all as preformatted strings.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 看板中一个格子的建议、校准前、校准后占比（xx.xx%）
 */
public class CalibrateBoardItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Identifies the block these three ratios belong to.
     */
    private String gridNumber;
    /**
     * Stored as text, so any arithmetic on the ratios needs parsing first.
     */
    private String adviseRatio;
    private String beforeRatio;
    private String afterRatio;

    public String getGridNumber() {
        return gridNumber;
    }

    public void setGridNumber(String gridNumber) {
        this.gridNumber = gridNumber;
    }

    public String getAdviseRatio() {
        return adviseRatio;
    }

    public void setAdviseRatio(String adviseRatio) {
        this.adviseRatio = adviseRatio;
    }

    public String getBeforeRatio() {
        return beforeRatio;
    }

    public void setBeforeRatio(String beforeRatio) {
        this.beforeRatio = beforeRatio;
    }

    public String getAfterRatio() {
        return afterRatio;
    }

    public void setAfterRatio(String afterRatio) {
        this.afterRatio = afterRatio;
    }
}
