/*
 * Hands the shared batch-confirm form logic the review activity entity, its activitystatus field
 * and one status code, GOING.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动批量完成
 */
public class ReviewActivityBatchEndFormService extends AbstractBatchConfirmFormService {
    public ReviewActivityBatchEndFormService() {
        super("oatr_reviewactivity", "activitystatus", ActivityStatusEnum.GOING.getCode());
    }
}
