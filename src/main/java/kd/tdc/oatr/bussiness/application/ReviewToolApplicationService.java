/*
 * Saves a review tool object through an HR base helper bound to the review tool entity.
 */
package kd.tdc.oatr.bussiness.application;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 盘点工具应用服务
 */
public class ReviewToolApplicationService {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("oatr_reviewtool");

    /**
     * 保存盘点工具，在调用方事务内执行
     */
    public void saveReviewTool(DynamicObject reviewTool) {
        // No checks happen here. The object is saved as given, within the caller's transaction.
        HELPER.save(reviewTool);
    }
}
