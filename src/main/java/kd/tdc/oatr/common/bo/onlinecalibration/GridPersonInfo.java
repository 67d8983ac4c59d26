/*
 * One grid block, by number and name, with the people placed in it; Serializable, and extended
 * unchanged by GridCardInfo.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 格子及其中的人员
 */
public class GridPersonInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String gridNumber;
    private String gridName;
    /**
     * Null until set; the setter keeps the caller's array itself.
     */
    private PersonInfo[] personInfo;

    public String getGridNumber() {
        return gridNumber;
    }

    public void setGridNumber(String gridNumber) {
        this.gridNumber = gridNumber;
    }

    public String getGridName() {
        return gridName;
    }

    public void setGridName(String gridName) {
        this.gridName = gridName;
    }

    public PersonInfo[] getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonInfo[] personInfo) {
        this.personInfo = personInfo;
    }
}
