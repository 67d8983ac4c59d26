/*
 * Groups the per-block ratios of one map into a single array, with one lock flag that covers the
 * whole distribution.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 地图各格子的人数分布比例
 */
public class MapDistributionRatioInfo {
    private MapBlockRatioInfo[] values;
    private boolean lock;

    public MapBlockRatioInfo[] getValues() {
        return values;
    }

    public void setValues(MapBlockRatioInfo[] values) {
        this.values = values;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
