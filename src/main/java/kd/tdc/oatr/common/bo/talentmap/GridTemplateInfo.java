/*
 * Refers to a grid template by id and name, with a lock flag. The id is kept as a String, so no
 * numeric parsing happens here.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 地图引用的宫格模板（id为数字文本或空串）
 */
public class GridTemplateInfo {
    private String id;
    private String name;
    private boolean lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
