package kd.tdc.oatr.common.bo.onlinecalibration;

import java.io.Serializable;

/**
 * 格子卡片：格子编号、名称及其中的人员卡片
 */
public class GridCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String gridNumber;
    private String gridName;
    private PersonCardInfo[] personInfo;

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

    public PersonCardInfo[] getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(PersonCardInfo[] personInfo) {
        this.personInfo = personInfo;
    }
}
