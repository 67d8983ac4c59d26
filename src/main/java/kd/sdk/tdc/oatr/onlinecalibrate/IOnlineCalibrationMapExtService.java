/*
 * Implementations change the given map directly and return nothing.
 */
package kd.sdk.tdc.oatr.onlinecalibrate;

import java.util.Map;

/**
 * 扩展点：修改推送给在线校准控件的地图数据（原地修改）
 */
public interface IOnlineCalibrationMapExtService {
    void modifyCalibrationMapData(Map<String, Object> mapData);
}
