/*
 * Batch completion of review plans: only plans whose plan status is the going code may proceed.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划批量完成
 */
public class ReviewPlanBatchEndFormService extends AbstractBatchConfirmFormService {
    public ReviewPlanBatchEndFormService() {
        super("oatr_reviewplans", "planstatus", PlanStatusEnum.GOING.getCode());
    }
}
