/*
 * Drives a confirmation dialog from two custom parameters of its show parameter. After binding,
 * the failMessages list fills the label. Once the btnok operation has run, passIds is handed back
 * to the parent form.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 批量操作确认弹框：列出不满足条件的数据，确定时把可执行的数据id返回给列表，取消时不返回
 */
public class BatchConfirmPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        List<String> failMessages = this.getView().getFormShowParameter().getCustomParam("failMessages");
        Label label = this.getView().getControl("failmessages");
        // Joins the messages with CRLF, one per line. The failMessages parameter has to be
        // present, since String.join needs a list.
        label.setText(String.join("\r\n", failMessages));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only btnok returns data; after any other operation the parent receives nothing.
        if ("btnok".equals(args.getOperateKey())) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            this.getView().returnDataToParent(parameter.getCustomParam("passIds"));
        }
    }
}
