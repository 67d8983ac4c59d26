package kd.tdc.oatr.common.constants.activity.detail;

/**
 * 盘点工具常量
 */
public interface ReviewToolConstants {
}
