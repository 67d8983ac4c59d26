/*
 * Form plugin for a key-event dialog. When new data is created in edit mode, it copies the event
 * date, name and description from the custom params. In every mode it stamps the current user and
 * time as modifier and modify date. After each operation it returns the whole data entity to the
 * parent view, together with the entry-row value it was opened with.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class KeyEventPlugin extends HRDynamicFormBasePlugin {
    /**
     * 操作执行之后调用该方法。
     *
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // This runs after every operation, not just saves. The key_event_entry_row param is echoed
        // back unchanged next to the entity.
        Map<String, Object> toParentData = Maps.newHashMapWithExpectedSize(2);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        toParentData.put("key_event_data", this.getModel().getDataEntity());
        toParentData.put("key_event_entry_row", showParameter.getCustomParam("key_event_entry_row"));
        this.getView().returnDataToParent(toParentData);
    }

    /**
     * 创建新单据数据完成后调用该方法
     *
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only edit mode is prefilled from the custom params. The modifier and modify date are
        // stamped with the current user and time in both modes.
        if (OperationStatus.EDIT == formShowParameter.getStatus()) {
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // These values are set as given; a key missing from the params yields null for that
            // field.
            this.getModel().setValue("eventdate", customParams.get("eventdate"));
            this.getModel().setValue("eventname", customParams.get("eventname"));
            this.getModel().setValue("eventdesc", customParams.get("eventdesc"));
        }
        this.getModel().setValue("eventmodify", RequestContext.get().getCurrUserId());
        this.getModel().setValue("eventmodifydate", new Date());
    }
}
