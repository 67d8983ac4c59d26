// Stand-in for the host platform: an open list: queries its entity's rows with the plug-ins' filters; selections come from the caller.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;
    private kd.bos.entity.filter.FilterParameter clientFilter;

    protected ListView(ListShowParameter parameter) {
        super(withBillForm(parameter));
    }

    private static ListShowParameter withBillForm(ListShowParameter parameter) {
        // a list shows the rows of its bill form's entity
        if (parameter.getFormId() == null || !kd.bos.metadata.FormMeta.exists(parameter.getFormId())) {
            parameter.setFormId(parameter.getBillFormId());
        }
        return parameter;
    }

    /** Opens a list as the host does: attaches the plug-ins, raises the opening events and loads its rows. */
    public static ListView open(ListShowParameter parameter, IFormPlugin... plugins) {
        ListView view = new ListView(parameter);
        view.attach(plugins);
        if (!view.preOpen()) {
            return view;
        }
        view.model.createNewData();
        if (parameter.getSelectedRows() != null) {
            view.setSelectedRows(parameter.getSelectedRows());
        }
        view.refresh();
        view.bindData();
        return view;
    }

    public ListShowParameter getListShowParameter() {
        return (ListShowParameter) parameter;
    }

    public String getBillFormId() {
        return getListShowParameter().getBillFormId();
    }

    /** The entity whose rows the list shows: its bill form's entity (an F7 list form names the entity it shows). */
    @Override
    public String getEntityId() {
        String bill = getBillFormId();
        return kd.bos.metadata.FormMeta.exists(bill) ? kd.bos.metadata.FormMeta.get(bill).getEntityNumber() : bill;
    }

    /** Re-reads the rows: raises setFilter, then queries the store with the filters, the use org and order. */
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(getListShowParameter().getListFilterParameter().getQFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(getListShowParameter().getListFilterParameter().getOrderBy());
        raise(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        });
        filters.addAll(event.getCustomQFilters());
        long useOrgId = getListShowParameter().getUseOrgId();
        if (useOrgId != 0L && meta.getEntityType().getProperty("useorg") != null) {
            filters.add(new QFilter("useorg.id", "=", useOrgId));
        }
        if (clientFilter != null) {
            filters.addAll(clientFilter.getQFilters());
        }
        rows = DataStore.query(getEntityId(), filters, event.getOrderBy());
    }

    /** The grid the form's metadata names (type "billlist"), or null. */
    public kd.bos.list.BillList getBillList() {
        for (String key : new String[] {"billlistap"}) {
            if ("billlist".equals(meta.getControlType(key))) {
                return getControl(key);
            }
        }
        return null;
    }

    /** The form binds, then its grid (when the metadata names one) binds the rows it re-reads. */
    @Override
    protected void bindData() {
        raise(plugin -> plugin.beforeBindData(new java.util.EventObject(this)));
        raise(plugin -> plugin.afterBindData(new java.util.EventObject(this)));
        if (getBillList() != null) {
            getBillList().refresh();
        }
    }

    /** The grid binds its rows: raises beforeBindData/afterBindData with the grid as source. */
    public void bindList(Object grid) {
        raise(plugin -> plugin.beforeBindData(new java.util.EventObject(grid)));
        raise(plugin -> plugin.afterBindData(new java.util.EventObject(grid)));
    }

    /** The filter panel's filter, added to every query. */
    public void setClientFilter(kd.bos.entity.filter.FilterParameter filter) {
        clientFilter = filter;
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A user's selection of rows by pk. */
    public void setSelectedRows(Object... pks) {
        selectedRows.clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject object = DataStore.load(getEntityId(), pk);
            if (object != null) {
                row.setName(object.containsProperty("name") ? object.getString("name") : null);
                row.setNumber(object.containsProperty("number") ? object.getString("number") : null);
            }
            selectedRows.add(row);
        }
        focusRowPkId = pks.length == 0 ? null : pks[pks.length - 1];
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /** A plain list has no tree beside it. */
    public kd.bos.list.ITreeListView getTreeListView() {
        return null;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** A user's click on a row's link: raises billListHyperLinkClick; unless cancelled opens the row's bill. */
    public void clickHyperLink(Object pk, String fieldName) {
        setSelectedRows(pk);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, 0, selectedRows.get(0));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        raise(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            kd.bos.list.events.BeforeShowBillFormEvent show = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
            raise(plugin -> {
                if (plugin instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) plugin).beforeShowBill(show);
                }
            });
            showForm(bill);
        }
    }

    /** A list runs an operation on its selected rows; the form operations refresh and close give no result. */
    @Override
    protected OperationResult execute(String operateKey, JSONObject definition, OperateOption option) {
        String type = definition.getString("type");
        if ("refresh".equals(type)) {
            if (getBillList() != null) {
                getBillList().refresh();
                return null;
            }
            refresh();
            return null;
        }
        if ("close".equals(type)) {
            close();
            return null;
        }
        if ("donothing".equals(type)) {
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject object = DataStore.load(getEntityId(), row.getPrimaryKeyValue());
            if (object != null) {
                objects.add(object);
            }
        }
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                objects.toArray(new DynamicObject[0]), option);
    }
}
