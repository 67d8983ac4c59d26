/*
 * One past calibration of a person: the title, the path taken and the reason given;
 * CalibratePerson keeps an array of these as its history.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 历史校准记录：校准会名称、路径、原因
 */
public class CalibratePathHis implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    /**
     * CalibratePath is itself Serializable, which this field needs for the object to serialize.
     */
    private CalibratePath calibratePath;
    private String reason;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CalibratePath getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePath calibratePath) {
        this.calibratePath = calibratePath;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
