/*
 * Hands the shared batch-confirm form logic the review activity entity, its activitystatus field
 * and one status code, WAIT_START.
 */
package kd.tdc.oatr.bussiness.batchconfirm.activity;

import kd.tdc.oatr.bussiness.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;

/**
 * 盘点活动批量启动
 */
public class ReviewActivityBatchStartFormService extends AbstractBatchConfirmFormService {
    public ReviewActivityBatchStartFormService() {
        super("oatr_reviewactivity", "activitystatus", ActivityStatusEnum.WAIT_START.getCode());
    }
}
