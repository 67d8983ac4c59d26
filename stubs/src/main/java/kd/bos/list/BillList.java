// Stand-in for the host platform: a list control inside a form (or the grid of a list form, showing its list's rows): shows the rows of the entity its metadata names ("entity"), one per row of its "entry" when it names one, with its filter, its set-filter listeners' filters and order; the columns ("columns") are formatted by the package listeners; selections come from the caller.
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.entity.list.events.PackageDataListener;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeBindDataListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private QFilter filter;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private final EntryState entryState = new EntryState();
    private String orderBy;
    private List<DynamicObject> rows = new ArrayList<>();
    private List<Map<String, Object>> formatted = new ArrayList<>();

    private JSONObject spec() {
        return ((FormView) view).getMeta().getControlSpec(key);
    }

    /** The entity the list shows; the grid of a list form shows the form's entity. */
    public String getEntityId() {
        String entity = spec() == null ? null : spec().getString("entity");
        return entity == null && view instanceof IListView ? view.getEntityId() : entity;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The focused row: on a list form the form's focused row, otherwise the last selected row. */
    public Object getFocusRowPkId() {
        if (listForm() != null) {
            return listForm().getFocusRowPkId();
        }
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1).getPrimaryKeyValue();
    }

    public void refreshData() {
        refresh();
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addBeforePackageDataListener(BeforePackageDataListener listener) {
        beforePackageDataListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    /** The host binds the list with its form: raises beforeBindData on the control's listeners, then loads the rows. */
    public void bindData() {
        for (BeforeBindDataListener listener : new ArrayList<>(beforeBindDataListeners)) {
            listener.beforeBindData(new EventObject(this));
        }
        refresh();
    }

    /** The grid of a list form: its metadata names no entity of its own. */
    private kd.bos.mvc.list.ListView listForm() {
        return view instanceof kd.bos.mvc.list.ListView && (spec() == null || spec().getString("entity") == null)
                ? (kd.bos.mvc.list.ListView) view : null;
    }

    /** Re-reads the rows: raises setFilter, queries the store, then raises beforePackageData and packageData per column. */
    public void refresh() {
        if (listForm() != null) {
            listForm().refresh();
            listForm().bindList(this);
            return;
        }
        if (getEntityId() == null) {
            // the grid of a list form, shown here in its bill form: no rows of its own
            return;
        }
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(filterParameter.getQFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        event.setOrderBy(orderBy);
        for (SetFilterListener listener : new ArrayList<>(setFilterListeners)) {
            listener.setFilter(event);
        }
        filters.addAll(event.getCustomQFilters());
        rows = toListRows(DataStore.query(getEntityId(), filters, event.getOrderBy()));
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        for (BeforePackageDataListener listener : new ArrayList<>(beforePackageDataListeners)) {
            listener.beforePackageData(before);
        }
        formatted = new ArrayList<>();
        JSONArray columns = spec().getJSONArray("columns");
        List<String> keys = columns == null ? new ArrayList<>() : columns.toJavaList(String.class);
        for (DynamicObject row : rows) {
            formatted.add(PackageDataEvent.packageRow(row, keys, cell -> {
                for (PackageDataListener listener : new ArrayList<>(packageDataListeners)) {
                    listener.packageData(cell);
                }
            }));
        }
    }

    /** One list row per object, or per row of the entry the list shows: header values, entry values, basedata ids as "field_id". */
    private List<DynamicObject> toListRows(List<DynamicObject> objects) {
        String entry = spec().getString("entry");
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityId());
        DynamicObjectType rowType = new DynamicObjectType(getEntityId());
        List<DynamicProperty> headers = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                headers.add(property);
                addColumn(rowType, property);
            }
        }
        List<DynamicProperty> entryFields = new ArrayList<>();
        if (entry != null) {
            rowType.addProperty(new DynamicProperty("entryid", "object"));
            for (DynamicProperty property : ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperties()) {
                if (!"id".equals(property.getName()) && !"seq".equals(property.getName())) {
                    entryFields.add(property);
                    addColumn(rowType, property);
                }
            }
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : objects) {
            DynamicObjectCollection entryRows = entry == null ? null : object.getDynamicObjectCollection(entry);
            List<DynamicObject> parts = new ArrayList<>();
            if (entryRows == null || entryRows.isEmpty()) {
                parts.add(null);
            } else {
                parts.addAll(entryRows);
            }
            for (DynamicObject part : parts) {
                DynamicObject row = new DynamicObject(rowType);
                headers.forEach(property -> setColumn(row, property, object.get(property.getName())));
                if (part != null) {
                    row.set("entryid", part.getPkValue());
                    entryFields.forEach(property -> setColumn(row, property, part.get(property.getName())));
                }
                result.add(row);
            }
        }
        return result;
    }

    private static void addColumn(DynamicObjectType rowType, DynamicProperty property) {
        rowType.addProperty(new DynamicProperty(property.getName(), "object"));
        if (property instanceof BasedataProp) {
            rowType.addProperty(new DynamicProperty(property.getName() + "_id", "long"));
        }
    }

    private static void setColumn(DynamicObject row, DynamicProperty property, Object value) {
        row.set(property.getName(), value);
        if (property instanceof BasedataProp) {
            row.set(property.getName() + "_id", value == null ? 0L : DataStore.toPk(value));
        }
    }

    /** The rows the list shows now. */
    public List<DynamicObject> getRows() {
        return listForm() != null ? listForm().getRows() : rows;
    }

    /** The values the list shows for a row's columns after formatting. */
    public Map<String, Object> getFormattedRow(int row) {
        return formatted.get(row);
    }

    /** A user's selection of list rows by index. */
    public void selectRows(int... rowIndexes) {
        if (listForm() != null) {
            listForm().setSelectedRows(java.util.Arrays.stream(rowIndexes).mapToObj(index -> getRows().get(index).getPkValue()).toArray());
            return;
        }
        selectedRows.clear();
        for (int index : rowIndexes) {
            selectedRows.add(toSelectedRow(index));
        }
    }

    private ListSelectedRow toSelectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow selected = new ListSelectedRow(row.getPkValue());
        selected.setRowKey(index);
        selected.setName(row.containsProperty("name") ? row.getString("name") : null);
        selected.setNumber(row.containsProperty("number") ? row.getString("number") : null);
        if (row.containsProperty("entryid")) {
            selected.setEntryPrimaryKeyValue(row.get("entryid"));
        }
        return selected;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listForm() != null ? listForm().getSelectedRows() : selectedRows;
    }

    /** The row the user focused: the last one selected, or null. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** Every row the grid holds now. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        getRows().forEach(row -> all.add(new ListSelectedRow(row.getPkValue())));
        return all;
    }

    public void selectAllRows() {
        if (listForm() != null) {
            listForm().setSelectedRows(listForm().getRows().stream().map(DynamicObject::getPkValue).toArray());
        } else {
            selectRows(java.util.stream.IntStream.range(0, rows.size()).toArray());
        }
    }

    /** The filter the browser's filter panel sets on a list form's grid; it joins the list's query. */
    public void setClientQueryFilterParameter(kd.bos.entity.filter.FilterParameter filterParameter) {
        listForm().setClientFilter(filterParameter);
    }

    public void clearSelection() {
        if (listForm() != null) {
            listForm().clearSelection();
        }
        selectedRows.clear();
    }

    /** A user's click on a row's link cell: raises hyperLinkClick on the listeners. */
    public void clickHyperLink(int rowIndex, String fieldName) {
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, rowIndex, toSelectedRow(rowIndex));
        for (HyperLinkClickListener listener : new ArrayList<>(hyperClickListeners)) {
            listener.hyperLinkClick(event);
        }
    }
}
