// Stand-in for the host platform: an open list: queries its entity's rows with the plug-ins' filters; selections come from the caller.
package kd.bos.mvc.list;

import com.alibaba.fastjson.JSONArray;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.mvc.form.IFormController;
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
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private List<DynamicObject> rows = new ArrayList<>();
    private Object focusRowPkId;
    private List<IListColumn> listColumns = new ArrayList<>();
    private List<ListColumnGroup> listColumnGroups = new ArrayList<>();
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private DynamicObjectCollection listData = new DynamicObjectCollection();
    private final List<Map<String, Object>> cellTexts = new ArrayList<>();
    private kd.bos.list.ITreeListView treeListView;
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

    /** Opens a list as the host does: attaches the plug-ins its metadata registers, raises the opening events and loads its rows. */
    public static ListView open(ListShowParameter parameter) {
        ListView view = new ListView(parameter);
        view.attach();
        if (!view.preOpen()) {
            return view;
        }
        view.model.createNewData();
        if (parameter.getSelectedRows() != null) {
            view.setSelectedRows(parameter.getSelectedRows());
        }
        view.initializeTree();
        view.initFilterContainer();
        view.createListColumns();
        if (view.getBillList() == null) {
            // a list whose grid the metadata names reads its rows when the grid binds
            view.refresh();
        }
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
        raise(AbstractListPlugin.class, plugin -> plugin.setFilter(event));
        filters.addAll(event.getCustomQFilters());
        long useOrgId = getListShowParameter().getUseOrgId();
        if (useOrgId != 0L && meta.getEntityType().getProperty("useorg") != null) {
            filters.add(new QFilter("useorg.id", "=", useOrgId));
        }
        if (clientFilter != null) {
            filters.addAll(clientFilter.getQFilters());
        }
        filters.addAll(controllerFilters());
        rows = DataStore.query(getEntityId(), filters, event.getOrderBy());
        loadListData(filters, event.getOrderBy());
    }

    /** An F7 list applies the core filter of the basedata controller that its entity's metadata names ("controller"). */
    private List<QFilter> controllerFilters() {
        String bill = getBillFormId();
        String controller = kd.bos.metadata.FormMeta.exists(bill) ? kd.bos.metadata.FormMeta.get(bill).getJson().getString("controller") : null;
        kd.bos.form.field.events.BaseDataCustomControllerEvent event = new kd.bos.form.field.events.BaseDataCustomControllerEvent();
        if (controller != null && getListShowParameter().isLookUp()) {
            try {
                ((kd.bos.base.AbstractBasedataController) Class.forName(controller).getDeclaredConstructor().newInstance())
                        .buildBaseDataCoreFilter(event);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create controller " + controller, e);
            }
        }
        return event.getQFilters();
    }

    private JSONObject listSpec() {
        JSONObject spec = meta.getJson().getJSONObject("list");
        return spec == null ? new JSONObject() : spec;
    }

    /** Builds the filter fields the list's metadata names and raises filterContainerInit. */
    protected void initFilterContainer() {
        commonFilterColumns = toFilterColumns(listSpec().getJSONArray("commonfilters"), false);
        schemeFilterColumns = toFilterColumns(listSpec().getJSONArray("schemefilters"), true);
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, commonFilterColumns, schemeFilterColumns);
        raise(AbstractListPlugin.class, plugin -> plugin.filterContainerInit(args));
    }

    private static List<FilterColumn> toFilterColumns(JSONArray specs, boolean scheme) {
        List<FilterColumn> columns = new ArrayList<>();
        for (int i = 0; specs != null && i < specs.size(); i++) {
            JSONObject spec = specs.getJSONObject(i);
            FilterColumn column = scheme ? new SchemeFilterColumn()
                    : "basedata".equals(spec.getString("type")) ? new CommonBaseDataFilterColumn() : new CommonFilterColumn();
            column.setFieldName(spec.getString("field"));
            List<ComboItem> items = new ArrayList<>();
            JSONArray values = spec.getJSONArray("items");
            for (int j = 0; values != null && j < values.size(); j++) {
                items.add(new ComboItem(new LocaleString(values.getString(j)), values.getString(j)));
            }
            column.setComboItems(items);
            columns.add(column);
        }
        return columns;
    }

    /** Builds the columns and column groups the list's metadata names and raises beforeCreateListColumns. */
    protected void createListColumns() {
        JSONObject spec = listSpec();
        List<IListColumn> columns = new ArrayList<>();
        Map<String, ListColumn> byKey = new LinkedHashMap<>();
        JSONArray fields = spec.getJSONArray("columns");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            ListColumn column = new ListColumn(fields.getString(i));
            columns.add(column);
            byKey.put(column.getKey(), column);
        }
        JSONArray dynamics = spec.getJSONArray("dynamiccolumns");
        for (int i = 0; dynamics != null && i < dynamics.size(); i++) {
            DynamicTextListColumn column = new DynamicTextListColumn();
            column.setKey(dynamics.getString(i));
            columns.add(column);
            byKey.put(column.getKey(), column);
        }
        List<ListColumnGroup> groups = new ArrayList<>();
        JSONObject groupSpecs = spec.getJSONObject("groups");
        if (groupSpecs != null) {
            for (String groupKey : groupSpecs.keySet()) {
                ListColumnGroup group = new ListColumnGroup();
                group.setKey(groupKey);
                for (Object item : groupSpecs.getJSONArray(groupKey)) {
                    ListColumn column = byKey.get(item.toString());
                    group.getItems().add(column);
                }
                groups.add(group);
            }
        }
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns, groups);
        raise(AbstractListPlugin.class, plugin -> plugin.beforeCreateListColumns(args));
        listColumns = columns;
        listColumnGroups = groups;
    }

    /** Reads the rows of the list's page through the data provider (a plug-in's, if one is set) and packs each cell. */
    private void loadListData(List<QFilter> filters, String orderBy) {
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        raise(AbstractListPlugin.class, plugin -> plugin.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IListColumn column : listColumns) {
            if (!(column instanceof DynamicTextListColumn) && column.getListFieldKey() != null) {
                fields.add(column.getListFieldKey());
            }
        }
        provider.setQuery(getEntityId(), String.join(",", fields), filters, orderBy);
        listData = provider.getData(0, Integer.MAX_VALUE);
        kd.bos.entity.datamodel.events.BeforePackageDataEvent before =
                new kd.bos.entity.datamodel.events.BeforePackageDataEvent(this, listData);
        raise(AbstractListPlugin.class, plugin -> plugin.beforePackageData(before));
        JSONArray operations = listSpec().getJSONArray("opcolumn");
        cellTexts.clear();
        List<String> keys = new ArrayList<>();
        listColumns.forEach(column -> keys.add(column.getListFieldKey()));
        for (DynamicObject row : listData) {
            Map<String, Object> texts = PackageDataEvent.packageRow(row, keys,
                    event -> raise(AbstractListPlugin.class, plugin -> plugin.packageData(event)));
            if (operations != null) {
                // the operation column ("opcolumn": its operation keys): its cell value is the row's operation items
                List<kd.bos.form.operatecol.OperationColItem> items = new ArrayList<>();
                operations.toJavaList(String.class).forEach(op -> items.add(new kd.bos.form.operatecol.OperationColItem(op)));
                PackageDataEvent event = new PackageDataEvent(new kd.bos.list.column.ListOperationColumnDesc("operatecolumn"), row, items);
                raise(AbstractListPlugin.class, plugin -> plugin.packageData(event));
                texts.put("operatecolumn", event.getFormatValue());
            }
            cellTexts.add(texts);
        }
    }

    /** The columns the list shows, after its plug-ins changed them. */
    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public List<ListColumnGroup> getListColumnGroups() {
        return listColumnGroups;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }

    /** The page of rows the data provider read. */
    public DynamicObjectCollection getListData() {
        return listData;
    }

    /** The text the list shows in a cell, by row index and column key. */
    public Object getCellText(int row, String key) {
        return cellTexts.get(row).get(key);
    }

    /** Rebuilds the list's columns and rows, or its filter fields, as the host does when a plug-in asks. */
    @Override
    public void updateView(String key) {
        super.updateView(key);
        if ("billlistap".equals(key)) {
            createListColumns();
            if (getBillList() != null) {
                // the grid the metadata names binds the rows it re-reads
                getBillList().refresh();
            } else {
                refresh();
            }
        } else if ("filtercontainerap".equals(key)) {
            initFilterContainer();
        }
    }

    /** The form's controller; registerListener raises registerListener on the plug-ins again. */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IFormController.class) {
            IFormController controller = () -> raise(plugin -> plugin.registerListener(new EventObject(this)));
            return (T) controller;
        }
        return super.getService(type);
    }

    /** A user's click on a toolbar item of the list: raises beforeItemClick, then itemClick and the item's operation. */
    public void itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        raise(ItemClickListener.class, plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        raise(ItemClickListener.class, plugin -> plugin.itemClick(new ItemClickEvent(this, itemKey)));
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The grid the form's metadata names (type "billlist"), or null. */
    public kd.bos.list.BillList getBillList() {
        return "billlist".equals(meta.getControlType("billlistap")) ? getControl("billlistap") : null;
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
            for (int index = 0; index < rows.size(); index++) {
                if (String.valueOf(rows.get(index).getPkValue()).equals(String.valueOf(pk))) {
                    row.setRowKey(index);
                }
            }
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

    /** A plain list has no tree beside it; a tree list plug-in gives it one. */
    public kd.bos.list.ITreeListView getTreeListView() {
        return treeListView;
    }

    /** A list with a tree list plug-in builds its tree and tree toolbar before its filter panel, columns and rows. */
    protected void initializeTree() {
        if (plugins.stream().noneMatch(plugin -> plugin instanceof StandardTreeListPlugin)) {
            return;
        }
        treeListView = new TreeList();
        raise(StandardTreeListPlugin.class, plugin -> plugin.initializeTree(new java.util.EventObject(this)));
        raise(StandardTreeListPlugin.class, plugin -> plugin.initTreeToolbar(new java.util.EventObject(this)));
    }

    /** Raises an event on the plug-ins of one kind (list plug-ins, item click listeners, tree list plug-ins). */
    private <T> void raise(Class<T> kind, java.util.function.Consumer<T> event) {
        raise(plugin -> {
            if (kind.isInstance(plugin)) {
                event.accept(kind.cast(plugin));
            }
        });
    }

    /** A node of the tree was clicked: it becomes the current node, the plug-ins hear of it, the columns and rows are built again. */
    public void treeNodeClick(String nodeId) {
        treeListView.getTreeModel().setCurrentNodeId(nodeId);
        kd.bos.form.control.events.TreeNodeEvent event = new kd.bos.form.control.events.TreeNodeEvent(this);
        raise(StandardTreeListPlugin.class, plugin -> plugin.treeNodeClick(event));
        createListColumns();
        refresh();
    }

    /** A user's search in the tree's search box. */
    public void searchTree(String text) {
        kd.bos.form.control.events.SearchEnterEvent event = new kd.bos.form.control.events.SearchEnterEvent(this, text);
        raise(StandardTreeListPlugin.class, plugin -> plugin.search(event));
    }

    /** A user's search in the filter container, with the filter values by kind ("fastfilter", ...). */
    public void filterContainerSearch(java.util.Map<String, List<java.util.Map<String, List<Object>>>> filterValues) {
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(this, filterValues);
        raise(StandardTreeListPlugin.class, plugin -> plugin.filterContainerAfterSearchClick(args));
        refresh();
    }

    /** The tree beside the list: reloading it raises refreshNode for the current node. */
    private class TreeList implements kd.bos.list.ITreeListView {
        private final TreeListModel treeModel = new TreeListModel();

        public void refreshTreeView() {
            kd.bos.form.control.events.RefreshNodeEvent event = new kd.bos.form.control.events.RefreshNodeEvent(ListView.this,
                    treeModel.getCurrentNodeId() == null ? "root" : treeModel.getCurrentNodeId());
            raise(StandardTreeListPlugin.class, plugin -> plugin.refreshNode(event));
        }

        public kd.bos.entity.datamodel.ITreeModel getTreeModel() {
            return treeModel;
        }
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** A user's click on a row's link: raises billListHyperLinkClick; unless cancelled opens the row's bill. */
    public void clickHyperLink(Object pk, String fieldName) {
        setSelectedRows(pk);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(this, fieldName, 0, selectedRows.get(0));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        raise(AbstractListPlugin.class, plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter bill = new kd.bos.base.BaseShowParameter();
            bill.setFormId(getBillFormId());
            bill.setPkId(pk);
            bill.setStatus(OperationStatus.EDIT);
            bill.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            kd.bos.list.events.BeforeShowBillFormEvent show = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
            raise(AbstractListPlugin.class, plugin -> plugin.beforeShowBill(show));
            if (!show.isCancel()) {
                showForm(bill);
            }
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
        if ("importdata".equals(type)) {
            // an import operation opens the import framework's start form (definition "form") over the list
            FormShowParameter start = new FormShowParameter();
            start.setFormId(definition.getString("form"));
            showForm(start);
            return new OperationResult();
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (ListSelectedRow row : selectedRows) {
            DynamicObject object = DataStore.load(getEntityId(), row.getPrimaryKeyValue());
            if (object != null) {
                objects.add(object);
            }
        }
        if ("donothing".equals(type)) {
            // a do-nothing operation succeeds on the selected rows that exist
            OperationResult result = new OperationResult();
            objects.forEach(object -> result.getSuccessPkIds().add(object.getPkValue()));
            return result;
        }
        return OperationServiceHelper.executeOperate(operateKey, getEntityId(),
                objects.toArray(new DynamicObject[0]), option);
    }

    /** A user's click on a row's cell: focuses it and raises listRowClick with the list control as source. */
    public void clickRow(Object pk, String fieldName) {
        setSelectedRows(pk);
        kd.bos.list.BillList list = getControl("billlistap");
        list.getEntryState().setFocusField(fieldName);
        kd.bos.list.events.ListRowClickEvent event = new kd.bos.list.events.ListRowClickEvent(list, selectedRows.get(0));
        raise(AbstractListPlugin.class, plugin -> plugin.listRowClick(event));
    }

    /** A user opens the F7 of a filter field: raises filterContainerBeforeF7Select; returns the event with the plug-ins' filters. */
    public kd.bos.form.field.events.BeforeFilterF7SelectEvent openFilterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent event = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        raise(AbstractListPlugin.class, plugin -> plugin.filterContainerBeforeF7Select(event));
        return event;
    }
}
