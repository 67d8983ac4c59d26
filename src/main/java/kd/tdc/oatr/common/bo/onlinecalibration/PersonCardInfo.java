/*
 * A PersonInfo subtype with its own serialVersionUID and no fields of its own.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * 人员卡片信息，与前端控件的字段名一致；未保存的调整以序列化形式缓存
 */
public class PersonCardInfo extends PersonInfo {
    private static final long serialVersionUID = 1L;
}
