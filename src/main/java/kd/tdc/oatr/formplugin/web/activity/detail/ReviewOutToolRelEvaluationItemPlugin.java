/*
 * Restricts the bill list control "billlistap" to the ids passed as a JSON list in the custom
 * parameter "id". The filter is set when data is bound and added again each time the list raises
 * its set-filter event, through the listener registered on the same control.
 */
package kd.tdc.oatr.formplugin.web.activity.detail;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ReviewOutToolRelEvaluationItemPlugin extends HRDynamicFormBasePlugin implements SetFilterListener{

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        List<Object> idList = this.getIdList();
        BillList billList = getControl("billlistap");
        QFilter qFilter = new QFilter("id", "in", idList);
        billList.setFilter(qFilter);
    }

    /**
     * Parses the "id" custom parameter as a JSON array. When the parameter is absent, the list
     * stays empty and the "in" filter receives an empty list.
     */
    private List<Object> getIdList() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("id");
        List<Object> idList = new ArrayList<>();
        if (Objects.nonNull(customParam)) {
            idList = (List<Object>) SerializationUtils.fromJsonStringToList(String.valueOf(customParam), Object.class);
        }
        return idList;
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        BillList billList = getControl("billlistap");
        billList.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // Reads the parameter again on every filter request, so each query the list runs is
        // limited to the same ids.
        evt.getQFilters().add(new QFilter("id", "in", this.getIdList()));
    }
}
