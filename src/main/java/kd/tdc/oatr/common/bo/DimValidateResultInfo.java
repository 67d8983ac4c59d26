/*
 * Turns one row's map-axis validation results, keyed by dimension and then by axis, into a flat
 * list of read-only entries, each holding a dimension id, value type, pass flag and result code.
 * The public key constants name the entries read from each axis result.
 */
package kd.tdc.oatr.common.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.tdc.oatr.common.constants.enums.MapAxisValueTypeEnum;
import kd.tdc.oatr.common.constants.enums.MapValidateResultCode;

/**
 * 一个维度值在一条人才地图坐标轴上的校验结果
 */
public class DimValidateResultInfo {
    /**
     * 校验结果中的键：取值类型、是否通过、结果编码
     */
    public static final String VALUE_TYPE = "valueType";
    public static final String SUCCESS = "success";
    public static final String CODE = "code";

    private String dimId;
    private MapAxisValueTypeEnum valueType;
    private boolean success;
    private MapValidateResultCode validateResultCode;

    /**
     * 一行的校验结果：维度id → (坐标轴 → {valueType, success, code})，每个使用该维度的坐标轴一条
     */
    public static List<DimValidateResultInfo> convertByValidateResult(Map<Long, Map<String, Object>> rowData) {
        List<DimValidateResultInfo> infos = new ArrayList<>(10);
        // Axis keys are ignored; only each axis result map is read, and the cast is unchecked, so
        // a value that is not a Map throws ClassCastException.
        rowData.forEach((dimId, axisResults) -> axisResults.values().forEach(value -> {
            Map<String, Object> axisResult = (Map<String, Object>) value;
            DimValidateResultInfo info = new DimValidateResultInfo();
            info.dimId = String.valueOf(dimId);
            // Picks the enum constant whose getValue equals the stored value type; if none
            // matches, valueType stays null.
            for (MapAxisValueTypeEnum type : MapAxisValueTypeEnum.values()) {
                if (type.getValue().equals(axisResult.get(VALUE_TYPE))) {
                    info.valueType = type;
                }
            }
            // Only a Boolean TRUE counts as success; a missing entry or the string "true" gives
            // false.
            info.success = Boolean.TRUE.equals(axisResult.get(SUCCESS));
            // Enum valueOf needs an exact constant name; a missing code is turned into text by
            // String.valueOf and, unless that text names a constant, valueOf throws
            // IllegalArgumentException.
            info.validateResultCode = MapValidateResultCode.valueOf(String.valueOf(axisResult.get(CODE)));
            infos.add(info);
        }));
        return infos;
    }

    public String getDimId() {
        return dimId;
    }

    public MapAxisValueTypeEnum getValueType() {
        return valueType;
    }

    public boolean isSuccess() {
        return success;
    }

    public MapValidateResultCode getValidateResultCode() {
        return validateResultCode;
    }
}
