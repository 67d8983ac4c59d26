/*
 * Turns a color enum into the metadata map with the two keys a status label control takes.
 */
package kd.tdc.oatr.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 状态标签着色：生成控件元数据（前景色、背景色）
 */
public final class BillStatusColorUtil {

    private BillStatusColorUtil() {
    }

    /**
     * 颜色对应的控件元数据；无颜色时返回空元数据，标签保持原样
     */
    public static Map<String, Object> getStatusColorMap(BillStatusColorEnum colorEnum) {
        Map<String, Object> metadata = new HashMap<>(2);
        // A null color gives back an empty mutable map instead of throwing;
        // ReviewStatusColorMapping returns null for unknown codes.
        if (colorEnum != null) {
            metadata.put("foreColor", colorEnum.getForeColor());
            metadata.put("backColor", colorEnum.getBackColor());
        }
        return metadata;
    }
}
