/*
 * Two booleans, both false on a new instance: whether the map is the default, and whether that
 * setting is locked.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 是否默认地图及其锁定
 */
public class DefaultMapInfo {
    private boolean value;
    private boolean lock;

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
