/*
 * Serializable pair of strings for a person's position before and after calibration.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 校准路径：校准前、后所在格子（显示路径，历史记录中为格子编号）
 */
public class CalibratePath implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Both values are plain strings whose content depends on where the path is used, so code
     * reading them must know its source.
     */
    private String beforeCard;
    private String afterCard;

    public String getBeforeCard() {
        return beforeCard;
    }

    public void setBeforeCard(String beforeCard) {
        this.beforeCard = beforeCard;
    }

    public String getAfterCard() {
        return afterCard;
    }

    public void setAfterCard(String afterCard) {
        this.afterCard = afterCard;
    }
}
