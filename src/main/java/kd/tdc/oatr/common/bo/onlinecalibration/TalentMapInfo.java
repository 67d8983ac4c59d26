/*
 * Bundles what the calibration page's talent map needs: two AxisInfo objects for the axes, the
 * grid configuration and an array of GridPersonInfo entries. It is a plain holder with no
 * validation, and every field is null until it is set.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;

/**
 * 校准页的人才地图：坐标轴、格子及各格子中的人员
 */
public class TalentMapInfo {
    private AxisInfo xAxisInfo;
    private AxisInfo yAxisInfo;
    private GridConfigInfo gridData;
    private GridPersonInfo[] gridPersonInfo;

    /**
     * Because of the lowercase x after get, Jackson's bean naming keeps the property name
     * xAxisInfo. A getter named getXAxisInfo would map to xaxisInfo and change the JSON key.
     */
    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }

    public GridPersonInfo[] getGridPersonInfo() {
        return gridPersonInfo;
    }

    public void setGridPersonInfo(GridPersonInfo[] gridPersonInfo) {
        this.gridPersonInfo = gridPersonInfo;
    }
}
