/*
 * Holds one axis's scale division: the division values as strings, a range string and a lock flag.
 * Nothing here parses, orders or counts the values.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 坐标轴刻度划分值
 */
public class AxisDivideScaleInfo {
    private String[] values;
    private String range;
    private boolean lock;

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
