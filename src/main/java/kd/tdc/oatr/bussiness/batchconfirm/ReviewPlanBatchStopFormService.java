/*
 * Batch stop of review plans: plans in either the wait-start or the going status may proceed.
 */
package kd.tdc.oatr.bussiness.batchconfirm;

import kd.tdc.oatr.common.constants.enums.PlanStatusEnum;

/**
 * 盘点计划批量终止
 */
public class ReviewPlanBatchStopFormService extends AbstractBatchConfirmFormService {
    public ReviewPlanBatchStopFormService() {
        super("oatr_reviewplans", "planstatus", PlanStatusEnum.WAIT_START.getCode(), PlanStatusEnum.GOING.getCode());
    }
}
