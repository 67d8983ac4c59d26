/*
 * Returns the entered "terminatedesc" value to the parent view after every operation run on this
 * popup, whatever its key.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * @DESCROPTOIN: 终止评论时候的弹窗
 */
public class ReviewQuestionTerminatePopPlugin  extends HRDynamicFormBasePlugin{
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        getView().returnDataToParent(getModel().getDataEntity().get("terminatedesc"));
    }
}
