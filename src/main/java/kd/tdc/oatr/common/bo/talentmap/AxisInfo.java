/*
 * Describes one talent-map axis: the selected dimension by id and name, the selectable dimensions
 * as value/name pairs, a nested scale division and a nested value type. The nested parts carry
 * lock flags of their own, separate from this axis-level one.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * 坐标轴：维度、可选维度、刻度划分与取值类型
 */
public class AxisInfo {
    private String id;
    private String name;
    /**
     * Axis-level lock, kept apart from the lock flags inside divideScale and valueType; setting
     * one does not change the others.
     */
    private boolean lock;
    private CommonComboInfo[] axisInfos;
    private AxisDivideScaleInfo divideScale;
    private AxisValueTypeInfo valueType;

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

    public CommonComboInfo[] getAxisInfos() {
        return axisInfos;
    }

    public void setAxisInfos(CommonComboInfo[] axisInfos) {
        this.axisInfos = axisInfos;
    }

    public AxisDivideScaleInfo getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(AxisDivideScaleInfo divideScale) {
        this.divideScale = divideScale;
    }

    public AxisValueTypeInfo getValueType() {
        return valueType;
    }

    public void setValueType(AxisValueTypeInfo valueType) {
        this.valueType = valueType;
    }
}
