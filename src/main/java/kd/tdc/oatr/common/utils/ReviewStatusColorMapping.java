/*
 * Maps calibration session status codes to label colors through an immutable Guava map: waiting is
 * blue, in progress is green, ended is grey. An unknown code gives null from get, which
 * BillStatusColorUtil turns into empty metadata.
 */
package kd.tdc.oatr.common.utils;

import java.util.Map;

import com.google.common.collect.ImmutableMap;

import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 业务状态编码与状态标签颜色的对应
 */
public final class ReviewStatusColorMapping {

    /** 校准会状态 → 颜色 */
    public static final Map<String, BillStatusColorEnum> STATUS_CALIBRATE_SESSION_COLOR_MAP = ImmutableMap.of(
            CalibrateSessionStatusEnum.WAIT_START.getCode(), BillStatusColorEnum.BLUE,
            CalibrateSessionStatusEnum.GOING.getCode(), BillStatusColorEnum.GREEN,
            CalibrateSessionStatusEnum.END.getCode(), BillStatusColorEnum.GREY);

    private ReviewStatusColorMapping() {
    }
}
