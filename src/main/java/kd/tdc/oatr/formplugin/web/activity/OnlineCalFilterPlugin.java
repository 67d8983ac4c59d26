/*
 * Runs the filter popup for online calibration and forwards its query and reset buttons to the
 * parent form as operations. The opener may pass a Base64-serialized map from field key to extra
 * query filters. During registration, this plugin hooks into the selection dialog of each
 * base-data field named in that map. Each time a dialog opens, the map is deserialized again and
 * that field's filters are appended. Without the parameter, no fields are hooked.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 在线校准-过滤窗口
 */
public class OnlineCalFilterPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final String BTN_RESET = "btnreset";
    private static final String BTN_QUERY = "btnquery";
    private static final String OP_DO_FILTER = "dofilter";
    private static final String OP_RESET_FILTER = "resetfilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_RESET, BTN_QUERY);
        String fieldFilterString = (String) this.getView().getFormShowParameter().getCustomParam("fieldFilter");
        if (HRStringUtils.isEmpty(fieldFilterString)) {
            return;
        }
        final Map<String, List<QFilter>> fieldFilter = (Map<String, List<QFilter>>) SerializationUtils
                .deSerializeFromBase64(fieldFilterString);
        // 标记控件添加弹窗过滤事件
        if (!CollectionUtils.isEmpty(fieldFilter)) {
            // Every key in the map must name a BasedataEdit control on this form, or the cast
            // fails.
            fieldFilter.keySet().forEach(field -> {
                BasedataEdit edit = getControl(field);
                edit.addBeforeF7SelectListener(this);
            });
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Without a parent form there is nothing to filter, so clicks do nothing.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        switch (clickKey) {
            case BTN_QUERY:
                parentView.invokeOperation(OP_DO_FILTER);
                // Sends the actions queued on the parent by the operation out from this popup's
                // request, so the parent's changes reach the client.
                this.getView().sendFormAction(parentView);
                break;
            case BTN_RESET:
                parentView.invokeOperation(OP_RESET_FILTER);
                this.getView().sendFormAction(parentView);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        final String fieldFilterString = (String) this.getView().getFormShowParameter().getCustomParam("fieldFilter");
        if (HRStringUtils.isEmpty(fieldFilterString)) {
            return;
        }
        // The map is decoded again on each selection instead of being kept in a field, so every
        // dialog reads the parameter as it is currently stored.
        final Map<String, List<QFilter>> fieldFilter = (Map<String, List<QFilter>>) SerializationUtils
                .deSerializeFromBase64(fieldFilterString);
        // 追加该字段的弹窗过滤条件
        if (!CollectionUtils.isEmpty(fieldFilter)) {
            final List<QFilter> f7Filters = fieldFilter.get(propName);
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);
        }
    }
}
