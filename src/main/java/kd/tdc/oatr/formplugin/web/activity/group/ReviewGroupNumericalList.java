package kd.tdc.oatr.formplugin.web.activity.group;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * 任务组分值维护列表
 */
public class ReviewGroupNumericalList extends HRDataBaseEdit implements ReviewActivityDetailCommon {

}
