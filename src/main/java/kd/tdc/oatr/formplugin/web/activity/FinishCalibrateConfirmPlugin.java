/*
 * Drives the page where the user confirms calibration results before finishing. After binding, it
 * copies eight preformatted texts from the custom parameters into the labels with the same keys.
 * It can also hide up to three panels when the opener asks. When the confirm operation succeeds,
 * it hands a confirmation flag back to the opener and closes. A failed confirm, or any other
 * operation, leaves the page open. The export button is inherited from the shared base.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 确认校准结果界面
 */
public class FinishCalibrateConfirmPlugin extends FinishCalibrateCommonPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 设置显示数据
        this.setConfirmData(customParams);

        // Each flag defaults to "1", so a panel is hidden only when the opener passes exactly the
        // string "0". Any other value keeps the panel visible.
        String isShowExt = (String) customParams.getOrDefault("isShowExt", "1");
        if (HRStringUtils.equals(isShowExt, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelapext"});
        }

        String isShowFit = (String) customParams.getOrDefault("isShowFit", "1");
        if (HRStringUtils.equals(isShowFit, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4"});
        }

        String isShowNotFit = (String) customParams.getOrDefault("isShowNotFit", "1");
        if (HRStringUtils.equals(isShowNotFit, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap5"});
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (HRStringUtils.equals(opKey, "confirm")) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // The parent must read the key "iscofirm" spelled as it is here; a successful
                // confirm always puts true under it.
                Map<String, Object> result = new HashMap<>(3);
                // 是否确认
                result.put("iscofirm", Boolean.TRUE);
                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }

    /**
     * 设置文本数据
     *
     * @param customParams 参数
     */
    private void setConfirmData(Map<String, Object> customParams) {
        // Each value is cast to String, so the opener must pass these as strings. A missing key
        // passes null to setText.
        String allNum = (String) customParams.get("lbl_allnum");
        Label allNumLbl = this.getView().getControl("lbl_allnum");
        allNumLbl.setText(allNum);

        String fitNumExt = (String) customParams.get("lbl_fitnumext");
        Label fitNumExtLbl = this.getView().getControl("lbl_fitnumext");
        fitNumExtLbl.setText(fitNumExt);

        String fitExt = (String) customParams.get("lbl_fitext");
        Label fitExtLbl = this.getView().getControl("lbl_fitext");
        fitExtLbl.setText(fitExt);

        String fitNum = (String) customParams.get("lbl_fitnum");
        Label fitNumLbl = this.getView().getControl("lbl_fitnum");
        fitNumLbl.setText(fitNum);

        String fit = (String) customParams.get("lbl_fit");
        Label fitLbl = this.getView().getControl("lbl_fit");
        fitLbl.setText(fit);

        String noFitNum = (String) customParams.get("lbl_nofitnum");
        Label noFitNumLbl = this.getView().getControl("lbl_nofitnum");
        noFitNumLbl.setText(noFitNum);

        String noFit = (String) customParams.get("lbl_nofit");
        Label noFitLbl = this.getView().getControl("lbl_nofit");
        noFitLbl.setText(noFit);

        String finalStr = (String) customParams.get("lbl_final");
        Label finalLbl = this.getView().getControl("lbl_final");
        finalLbl.setText(finalStr);
    }
}
