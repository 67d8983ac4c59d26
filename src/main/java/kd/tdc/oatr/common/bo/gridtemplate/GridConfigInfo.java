/*
 * Grid template settings: a colour scheme, the number of scales on each axis, and the list of
 * blocks.
 */
package kd.tdc.oatr.common.bo.gridtemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * 宫格模板配置，与宫格控件交换的数据
 */
public class GridConfigInfo {
    private String colorScheme;
    private int xAxisScales;
    private int yAxisScales;
    /**
     * Starts as an empty list rather than null; the setter replaces it with the caller's list
     * itself.
     */
    private List<GridBlockInfo> gridBlocks = new ArrayList<>();

    public String getColorScheme() {
        return colorScheme;
    }

    public void setColorScheme(String colorScheme) {
        this.colorScheme = colorScheme;
    }

    /**
     * The lower-case x keeps the JavaBeans property name xAxisScales; renaming to getXAxisScales
     * would turn it into XAxisScales for any name-based mapping.
     */
    public int getxAxisScales() {
        return xAxisScales;
    }

    public void setxAxisScales(int xAxisScales) {
        this.xAxisScales = xAxisScales;
    }

    public int getyAxisScales() {
        return yAxisScales;
    }

    public void setyAxisScales(int yAxisScales) {
        this.yAxisScales = yAxisScales;
    }

    public List<GridBlockInfo> getGridBlocks() {
        return gridBlocks;
    }

    public void setGridBlocks(List<GridBlockInfo> gridBlocks) {
        this.gridBlocks = gridBlocks;
    }
}
