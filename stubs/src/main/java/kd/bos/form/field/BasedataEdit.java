// Stand-in for the host platform: the editor of a reference field; click opens its picker list.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit implements ICloseCallBack {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    protected final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private QFilter qFilter;
    private Boolean f7MultipleSelect;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Whether the picker lets the user pick several rows (default: only for a multi-select field). */
    public void setF7MultipleSelect(boolean multipleSelect) {
        this.f7MultipleSelect = multipleSelect;
    }

    /** A filter the picker list applies from now on. */
    public void setQFilter(QFilter filter) {
        this.qFilter = filter;
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    protected String getBaseEntityId() {
        Object property = getProperty();
        return property instanceof MulBasedataProp ? ((MulBasedataProp) property).getBaseEntityId()
                : ((BasedataProp) property).getBaseEntityId();
    }

    /** Opens the picker: raises beforeF7Select, then shows the list unless cancelled. */
    @Override
    public void click() {
        super.click();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(getBaseEntityId(),
                f7MultipleSelect != null ? f7MultipleSelect : getProperty() instanceof MulBasedataProp);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            return;
        }
        if (qFilter != null) {
            parameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        // A plug-in may take over the picker's closing in beforeF7Select; otherwise the field gets the picked rows.
        if (parameter.getCloseCallBack() == null) {
            parameter.setCloseCallBack(new CloseCallBack(this, key));
        }
        view.showForm(parameter);
    }

    /** The picker closed: the picked rows become the field's value, then afterF7Select is raised. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!(e.getReturnData() instanceof ListSelectedRowCollection)) {
            return;
        }
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object[] pks = rows.getPrimaryKeyValues();
        view.getModel().setValue(key, getProperty() instanceof MulBasedataProp ? pks : (pks.length == 0 ? null : pks[0]));
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(new AfterF7SelectEvent(this));
        }
    }
}
