/*
 * After the form's data is bound, embeds one of two group layout forms in the flex_reviewgroup
 * container, chosen by the "collaboration_flag" custom parameter. The embedded form opens in edit
 * status and receives the activity id and the same flag, so the child page can apply the same
 * collaborator rules.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CollaborationAndToolPlugin extends HRDynamicFormBasePlugin implements ReviewActivityDetailCommon {
    private static final String KEY_FLEX_REVIEW_GROUP = "flex_reviewgroup";
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Only the exact value "0" selects oatr_reviewgroup_layout; a missing (null) flag, "1" or
        // any other value selects oatr_colrevgroup_layout.
        if (HRStringUtils.equals(collaborationFlag, "0")) {
            this.showFormInContainer("oatr_reviewgroup_layout", KEY_FLEX_REVIEW_GROUP);
        } else {
            this.showFormInContainer("oatr_colrevgroup_layout", KEY_FLEX_REVIEW_GROUP);
        }
    }

    private void showFormInContainer(String formId, String container) {
        FormShowParameter mainListShowParameter = new FormShowParameter();
        mainListShowParameter.setFormId(formId);
        mainListShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        mainListShowParameter.getOpenStyle().setTargetKey(container);
        mainListShowParameter.setSendToClient(true);
        // getActivityId passes 0L when this view has no activityId parameter, so the child always
        // receives a non-null id.
        mainListShowParameter.setCustomParam("activityId", this.getActivityId(this.getView()));
        mainListShowParameter.setCustomParam("collaboration_flag", this.getView().getFormShowParameter().getCustomParam("collaboration_flag"));
        mainListShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(mainListShowParameter);
    }
}
