/*
 * Aggregates the whole talent-map configuration: the default-map flag, reference strategy, grid
 * template, person-card dimensions, both axes, distribution ratios and grid data. Each part is its
 * own nested object, and most of them carry their own lock flag. The two trailing booleans apply
 * to the control as a whole. Every field starts null or false, and nothing is validated or derived
 * here.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

/**
 * 人才地图配置，与人才地图控件交换的数据
 */
public class TalentMapConfigInfo {
    private DefaultMapInfo defaultMap;
    private ReferStrategyInfo referStrategy;
    private GridTemplateInfo gridTemplate;
    private PersonCardDimInfo perCardDim;
    private AxisInfo xAxisInfo;
    private AxisInfo yAxisInfo;
    private MapDistributionRatioInfo distributionRatio;
    private GridConfigInfo gridData;
    /**
     * Whether lock icons are shown; false on a new instance, so they stay hidden until this is
     * set.
     */
    private boolean lockIconVisible;
    /**
     * False by default, so the settings are not closed unless a caller sets this.
     */
    private boolean closeSettings;

    public DefaultMapInfo getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(DefaultMapInfo defaultMap) {
        this.defaultMap = defaultMap;
    }

    public ReferStrategyInfo getReferStrategy() {
        return referStrategy;
    }

    public void setReferStrategy(ReferStrategyInfo referStrategy) {
        this.referStrategy = referStrategy;
    }

    public GridTemplateInfo getGridTemplate() {
        return gridTemplate;
    }

    public void setGridTemplate(GridTemplateInfo gridTemplate) {
        this.gridTemplate = gridTemplate;
    }

    public PersonCardDimInfo getPerCardDim() {
        return perCardDim;
    }

    public void setPerCardDim(PersonCardDimInfo perCardDim) {
        this.perCardDim = perCardDim;
    }

    /**
     * As in TalentMapInfo, the lowercase x keeps the Jackson property name xAxisInfo. Renaming
     * this to getXAxisInfo would produce the key xaxisInfo instead.
     */
    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    /**
     * Same naming rule as the x axis: getyAxisInfo keeps the key yAxisInfo.
     */
    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public MapDistributionRatioInfo getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(MapDistributionRatioInfo distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }

    public boolean isLockIconVisible() {
        return lockIconVisible;
    }

    public void setLockIconVisible(boolean lockIconVisible) {
        this.lockIconVisible = lockIconVisible;
    }

    public boolean isCloseSettings() {
        return closeSettings;
    }

    public void setCloseSettings(boolean closeSettings) {
        this.closeSettings = closeSettings;
    }
}
