/*
 * Fills the labels of a calibration session header form from the custom parameters it was opened
 * with, then sets the status label's text and colour. Every parameter whose key matches a label
 * control is written first, and the status label is then overwritten with the readable status
 * name.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.utils.BillStatusColorEnum;
import kd.tdc.oatr.common.utils.BillStatusColorUtil;
import kd.tdc.oatr.common.utils.ReviewStatusColorMapping;

public class CalibrateSessionHeadPlugin extends HRDynamicFormBasePlugin {

    public final static String STATUS = "status";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // This runs before the status label is set, so a raw "status" parameter written here is
        // replaced below by its display name.
        writeLapsValue(formShowParameter.getCustomParams());
        String status = (String) formShowParameter.getCustomParam(STATUS);
        Label label = (Label)this.getView().getControl(STATUS);
        label.setText(CalibrateSessionStatusEnum.getName(status));
        BillStatusColorEnum billStatusColorEnum = ReviewStatusColorMapping.STATUS_CALIBRATE_SESSION_COLOR_MAP.get(status);
        // The colour comes from looking up the raw status code in the calibrate-session colour map
        // and turning the resulting enum into control metadata.
        this.getView().updateControlMetadata(STATUS, BillStatusColorUtil.getStatusColorMap(billStatusColorEnum));
    }

    /**
     * Keys with no matching control are skipped. A null or empty value shows "-" instead of a
     * blank label.
     */
    private void writeLapsValue(Map<String, Object> customParams) {
        customParams.forEach((key,labelValue) -> {
            Label label = (Label) this.getView().getControl(key);
            if (!HRObjectUtils.isEmpty(label)) {
                if (!HRObjectUtils.isEmpty(labelValue)) {
                    label.setText(labelValue.toString());
                } else {
                    label.setText("-");
                }
            }
        });
    }
}
