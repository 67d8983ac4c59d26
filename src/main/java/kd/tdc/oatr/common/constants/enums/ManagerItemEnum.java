package kd.tdc.oatr.common.constants.enums;

/**
 * 协同者管控项
 */
public enum ManagerItemEnum {
    /**
     * 基本信息
     */
    BASE_INFO,
    /**
     * 协同工具
     */
    COLLABORATOR_TOOL
}
