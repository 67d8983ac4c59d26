/*
 * Holds an axis value type as free text plus a lock flag. The text is not checked against
 * MapAxisValueTypeEnum here.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 坐标轴取值类型（分数/百分比）
 */
public class AxisValueTypeInfo {
    private String type;
    private boolean lock;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
