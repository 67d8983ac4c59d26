/*
 * Hands the shared batch-confirm form logic the review activity entity and its activitystatus
 * field. Unlike the start and end variants, it passes two status codes: WAIT_START and GOING.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动批量终止
 */
public class ReviewActivityBatchStopFormService extends AbstractBatchConfirmFormService {
    public ReviewActivityBatchStopFormService() {
        super("oatr_reviewactivity", "activitystatus", ActivityStatusEnum.WAIT_START.getCode(), ActivityStatusEnum.GOING.getCode());
    }
}
