/*
 * A dimension name and its value as shown on a person card, both as text; CalibratePerson holds an
 * array of these.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 人员卡片上的维度及其值
 */
public class PersonCardDimension implements Serializable {
    private static final long serialVersionUID = 1L;

    private String dimName;
    /**
     * The value is a string, so numeric values arrive already formatted.
     */
    private String dimValue;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimValue() {
        return dimValue;
    }

    public void setDimValue(String dimValue) {
        this.dimValue = dimValue;
    }
}
