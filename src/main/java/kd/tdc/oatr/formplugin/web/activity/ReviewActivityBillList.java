/*
 * Opens the review activity layout form inside the container chosen by the implementing class, and
 * passes getListFilter's value as the activity_bill_list_filter custom parameter.
 */
package kd.tdc.oatr.formplugin.web.activity;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * @Description 评估活动插件列表的嵌入
 */
public interface ReviewActivityBillList {
    default void showReviewActivityBillList(IFormView formView) {
        // 构造form显示参数，用来打开业务单据参数
        FormShowParameter showParameter = new FormShowParameter();
        // 业务单据的唯一标识
        showParameter.setFormId("oatr_reviewactivit_layout");
        // 在指定的容器中打开
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(getContainerKey());
        showParameter.setCustomParam("activity_bill_list_filter", getListFilter());
        formView.showForm(showParameter);
    }

    String getContainerKey();
    /**
     * By default no list filter is passed.
     */
    default String getListFilter() { return null; };
}
