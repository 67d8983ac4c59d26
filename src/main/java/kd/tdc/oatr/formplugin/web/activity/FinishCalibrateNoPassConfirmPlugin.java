/*
 * Shows how many people failed calibration by placing the "noPassNum" custom parameter into the
 * {0} slot of a localized message; a count of "3" becomes 3 in the text.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;

/**
 * 校准结果不通过提示页面
 */
public class FinishCalibrateNoPassConfirmPlugin extends FinishCalibrateCommonPlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        Label noPassLbl = this.getView().getControl("nopasslbl");
        String noPassTips = ResManager.loadKDString("无法完成校准，有{0}人校准不通过。", "FinishCalibrateNoPassConfirmPlugin_0",
                "tdc-oatr-formplugin");
        String noPassNum = (String) this.getView().getFormShowParameter().getCustomParam("noPassNum");
        noPassLbl.setText(MessageFormat.format(noPassTips, noPassNum));
    }
}
