/*
 * Switches the employee question form to view-only whenever its "evalstatus" is not "A", and
 * caches the changed show parameter so the view keeps that status.
 */
package kd.tdc.oatr.formplugin.web.activity.eval;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class EmpQuestionPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String evalStatus = getModel().getDataEntity().getString("evalstatus");
        if (!"A".equals(evalStatus)) {
            this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            this.getView().cacheFormShowParameter();
        }
    }
}
