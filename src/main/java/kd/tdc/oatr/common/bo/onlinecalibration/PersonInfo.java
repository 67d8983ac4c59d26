/*
 * Extends CalibratePerson with one array of calibration image strings, returned and stored by
 * reference through its getter and setter.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 格子中的人员：已校准人员的信息加上校准图标
 */
public class PersonInfo extends CalibratePerson {
    private static final long serialVersionUID = 1L;

    private String[] calibrateImg;

    public String[] getCalibrateImg() {
        return calibrateImg;
    }

    public void setCalibrateImg(String[] calibrateImg) {
        this.calibrateImg = calibrateImg;
    }
}
