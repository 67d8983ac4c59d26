/*
 * Holds the calibration board as an array of per-block ratio items under data; Serializable, as
 * its items are.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 校准看板
 */
public class CalibrateBoardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private CalibrateBoardItemInfo[] data;

    public CalibrateBoardItemInfo[] getData() {
        return data;
    }

    public void setData(CalibrateBoardItemInfo[] data) {
        this.data = data;
    }
}
