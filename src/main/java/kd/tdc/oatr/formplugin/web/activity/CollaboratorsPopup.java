/*
 * Supplies a default method that opens the collaborator list for a review activity as a modal
 * form. It passes the activity id under "reviewactivity", where the popup plugin reads it back.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tdc.oatr.bussiness.ServiceFactory;
import kd.tdc.oatr.bussiness.queryservice.ReviewActivityQueryService;

public interface CollaboratorsPopup {

    /**
     * 展示协助人弹窗
     *
     * @param formView   界面视图
     * @param activityId 评估活动id
     */
    default void showCollaboratorPopForm(IFormView formView, long activityId) {
        final DynamicObject reviewActivity = ServiceFactory.getService(ReviewActivityQueryService.class).getReviewActivity(activityId);
        final String activityName = reviewActivity.getString("name");
        // 协助人数量
        int collaboratorsCount = reviewActivity.getInt("collaboratornum");
        // Nothing opens when the activity's stored collaborator count is zero or negative.
        if (collaboratorsCount > 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("oatr_collaboratorpopup");
            // 评估活动id
            formShowParameter.setCustomParam("reviewactivity", activityId);
            // 活动名称_协作人
            final String caption = new StringJoiner("_")
                    .add(activityName)
                    .add(ResManager.loadKDString("协作人","ReviewActivityListLayOutEdit_0", "tdc-oatr-formplugin")).toString();
            // The caption is the activity name, an underscore and the localized collaborator
            // label. For an activity named "Q3 Review", it starts with "Q3 Review_".
            formShowParameter.setCaption(caption);
            formView.showForm(formShowParameter);
        }
    }

}
