// Stand-in for the host platform: reads and writes one entity's rows in the store.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    /** The stored row with its references, or null. */
    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, pk);
    }

    /** The stored row (all its fields; the selected ones among them), or null. */
    public DynamicObject queryOne(String selectFields, Object pk) {
        return pk instanceof QFilter[] ? queryOne(selectFields, (QFilter[]) pk)
                : pk instanceof QFilter ? queryOne(selectFields, ((QFilter) pk).toArray()) : DataStore.load(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityName, DataStore.filters(filters), null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The stored rows matching the filters (all their fields; the selected ones among them). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityName, DataStore.filters(filters), orderBy).toArray(new DynamicObject[0]);
    }

    /** Flat rows holding the selected fields under their names (or aliases). */
    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.queryFlat(entityName, selectFields, DataStore.filters(filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pkOrFilters) {
        QFilter[] filters = pkOrFilters instanceof QFilter[] ? (QFilter[]) pkOrFilters
                : pkOrFilters instanceof QFilter ? ((QFilter) pkOrFilters).toArray()
                : new QFilter[] {new QFilter("id", "=", pkOrFilters)};
        DynamicObject[] rows = queryOriginalArray(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    /** The number of stored rows matching the filters. */
    public int count(QFilter[] filters) {
        return DataStore.query(entityName, DataStore.filters(filters), null).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !DataStore.query(entityName, DataStore.filters(filters), null).isEmpty();
    }

    public boolean isExists(Object pk) {
        return pk instanceof QFilter ? isExists(((QFilter) pk).toArray()) : DataStore.exists(entityName, pk);
    }

    public Object save(DynamicObject object) {
        return DataStore.save(object);
    }

    public Object[] save(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = DataStore.save(objects[i]);
        }
        return pks;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : DataStore.query(entityName, DataStore.filters(filters), null)) {
            DataStore.delete(entityName, row.getPkValue());
        }
    }

    public void delete(Object pk) {
        DataStore.delete(entityName, pk);
    }
}
