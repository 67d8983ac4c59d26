/*
 * Batch start of review plans: only plans whose plan status is the wait-start code may proceed.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划批量启动
 */
public class ReviewPlanBatchStartFormService extends AbstractBatchConfirmFormService {
    public ReviewPlanBatchStartFormService() {
        super("oatr_reviewplans", "planstatus", PlanStatusEnum.WAIT_START.getCode());
    }
}
