// Stand-in for the host platform: the model of a form: values, entries, change events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Supplier<List<? extends IDataModelChangeListener>> listeners;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initDepth;

    protected AbstractFormDataModel(MainEntityType type, Supplier<List<? extends IDataModelChangeListener>> listeners) {
        this.type = type;
        this.listeners = listeners;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored in this stub and the same object as getDataEntity() comes back,
     * whereas the platform uses true to return the data with all its entry rows included.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void createNewData() {
        dataEntity = type.createInstance();
    }

    public void load(Object pk) {
        DynamicObject loaded = DataStore.load(type.getName(), pk);
        if (loaded == null) {
            throw new IllegalStateException("数据不存在: " + type.getName() + " " + pk);
        }
        dataEntity = loaded;
    }

    /** The entry that holds a field, or null for a header field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return type.getProperty(key);
        }
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType().getProperty(key);
    }

    private DynamicObject owner(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity;
        }
        return getEntryEntity(entry).get(row < 0 ? getEntryCurrentRowIndex(entry) : row);
    }

    public Object getValue(String key) {
        return getValue(key, -1);
    }

    public Object getValue(String key, int row) {
        return owner(key, row).get(key);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        int rowIndex = entry == null ? 0 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject target = owner(key, rowIndex);
        Object old = target.get(key);
        Object before = compared(old);
        target.set(key, value);
        if (initDepth > 0) {
            target.getDataEntityState().setDirty(key, false);
            return;
        }
        if (java.util.Objects.equals(before, compared(target.get(key)))) {
            // the value did not change: no change event
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                new ChangeData[] {new ChangeData(old, target.get(key))});
        for (IDataModelChangeListener listener : new ArrayList<>(listeners.get())) {
            listener.propertyChanged(args);
        }
    }

    /** A value as a change is judged: references by pk, multi-select rows by their pks, numbers by value. */
    private static Object compared(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                pks.add(compared(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return pks;
        }
        return kd.bos.orm.query.QFilter.comparable(value);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    /** The entry's rows (the name the project's callers use). */
    public DynamicObjectCollection getEntityEntity(String entry) {
        return getEntryEntity(entry);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        if (row == null || row >= getEntryRowCount(entry)) {
            return getEntryRowCount(entry) > 0 ? 0 : -1;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        return createNewEntryRow(entry, -1, null);
    }

    public int createNewEntryRow(String entry, int index, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = rowData != null ? rowData : new DynamicObject(rows.getDynamicObjectType());
        row.setParent(dataEntity);
        int at = index < 0 || index > rows.size() ? rows.size() : index;
        rows.add(at, row);
        markEntryChanged(entry);
        currentRows.put(entry, at);
        raiseAfterAddRow(entry, new int[] {at});
        return at;
    }

    /** Adds the rows, then raises one afterAddRow for all of them. */
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] created = new int[count];
        initDepth++;
        try {
            for (int i = 0; i < count; i++) {
                created[i] = createNewEntryRow(entry);
            }
        } finally {
            initDepth--;
        }
        markEntryChanged(entry);
        raiseAfterAddRow(entry, created);
        return created;
    }

    private void raiseAfterAddRow(String entry, int[] rows) {
        if (initDepth > 0 || rows.length == 0) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            added[i] = new RowDataEntity(rows[i]);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), added);
        for (IDataModelChangeListener listener : new ArrayList<>(listeners.get())) {
            listener.afterAddRow(args);
        }
    }

    /** Moves the rows to the top of the entry, in the given order. */
    public void setEntryRowTop(String entry, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        List<DynamicObject> top = new ArrayList<>();
        for (int row : rows) {
            top.add(entryRows.get(row));
        }
        entryRows.removeAll(top);
        entryRows.addAll(0, top);
        markEntryChanged(entry);
    }

    /** Creates one entry row per value set, filling the values as initial data (no change events). */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entry, setter.getCount());
        beginInit();
        try {
            setter.getValues().forEach((field, values) -> {
                for (int i = 0; i < values.size(); i++) {
                    setValue(field, values.get(i), rows[i]);
                }
            });
        } finally {
            endInit();
        }
        return rows;
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        if (rows.length > 0) {
            markEntryChanged(entry);
            if (initDepth == 0) {
                AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs((EntryProp) type.getProperty(entry));
                for (IDataModelChangeListener listener : new ArrayList<>(listeners.get())) {
                    listener.afterDeleteRow(args);
                }
            }
        }
    }

    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        markEntryChanged(entry);
    }

    /** Data was created or loaded. */
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    private void markEntryChanged(String entry) {
        if (initDepth == 0) {
            dataEntity.getDataEntityState().setDirty(entry, true);
        }
    }

    public void setDataChanged(boolean dataChanged) {
        if (dataChanged) {
            dataEntity.getDataEntityState().setDirty("id", true);
            return;
        }
        dataEntity.getDataEntityState().clearDirty();
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                getEntryEntity(property.getName()).forEach(row -> row.getDataEntityState().clearDirty());
            }
        }
    }

    /** True while the header or an entry row holds a property changed since loading. */
    public boolean getDataChanged() {
        if (!dataEntity.getDataEntityState().getDirtyProperties().isEmpty()) {
            return true;
        }
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof EntryProp && getEntryEntity(property.getName()).stream()
                    .anyMatch(row -> !row.getDataEntityState().getDirtyProperties().isEmpty())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty in this stub, whereas the platform's model writes its current data to the form's page
     * cache here; in this stub the values stay only in the model's data object.
     */
    public void updateCache() {
    }

    /**
     * Empty in this stub as well, whereas the platform stores the given entry rows in the page
     * cache; here the rows stay only in the data object.
     */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
