/*
 * Adds nothing to GridPersonInfo but a separate type and its own serialVersionUID.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 格子卡片：格子编号、名称及其中的人员卡片（PersonCardInfo）
 */
public class GridCardInfo extends GridPersonInfo {
    private static final long serialVersionUID = 1L;
}
