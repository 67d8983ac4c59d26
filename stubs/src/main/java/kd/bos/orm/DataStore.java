// Stand-in for the host platform: the in-memory store of rows by entity number and id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Rows live in static maps in this process's memory and are lost when the JVM exits, whereas the
 * platform keeps them in its database.
 */
public final class DataStore {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    /** Rows deleted from a table: "table:id". */
    private static final java.util.Set<String> DELETED = new java.util.HashSet<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(1000L);
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final int MAX_DEPTH = 3;

    private DataStore() {
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
        DELETED.clear();
    }

    public static Long toPk(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof DynamicObject) {
            return toPk(((DynamicObject) pk).getPkValue());
        }
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(pk.toString().trim());
    }

    /** An entity's rows; an entity whose metadata names a "table" shares that entity's rows. */
    private static synchronized LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return TABLES.computeIfAbsent(tableName(entity), key -> new LinkedHashMap<>());
    }

    private static String tableName(String entity) {
        return kd.bos.metadata.FormMeta.exists(entity) ? kd.bos.metadata.FormMeta.get(entity).getTableNumber() : entity;
    }

    /** Saves the object (and its entry rows), giving ids to new ones; returns its pk. */
    public static synchronized long save(DynamicObject object) {
        if (object.getLong("id") == 0L) {
            object.set("id", nextId());
        }
        table(object.getDataEntityType().getName()).put(object.getLong("id"), toRow(object));
        object.getDataEntityState().clearDirty();
        object.getDataEntityState().setFromDatabase(true);
        return object.getLong("id");
    }

    private static Map<String, Object> toRow(DynamicObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDynamicObjectType().getProperties()) {
            Object value = object.get(property.getName());
            if (property instanceof BasedataProp) {
                row.put(property.getName(), value == null ? null : toPk(value));
            } else if (property instanceof MulBasedataProp) {
                List<Long> ids = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    ids.add(toPk(item.get("fbasedataid")));
                }
                row.put(property.getName(), ids);
            } else if (property instanceof EntryProp) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    if (entryRow.getLong("id") == 0L) {
                        entryRow.set("id", nextId());
                    }
                    entryRow.set("seq", seq++);
                    rows.add(toRow(entryRow));
                }
                row.put(property.getName(), rows);
            } else {
                row.put(property.getName(), value);
            }
        }
        return row;
    }

    public static synchronized boolean delete(String entity, Object pk) {
        DELETED.add(tableName(entity) + ":" + toPk(pk));
        return table(entity).remove(toPk(pk)) != null;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        return pk != null && table(entity).containsKey(toPk(pk));
    }

    /** Loads one row with its references, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> row = pk == null ? null : table(entity).get(toPk(pk));
        return row == null ? null : fromRow(EntityMetadataCache.getDataEntityType(entity), row);
    }

    /** The referenced row as stored; null when it was deleted; an object holding only its id when it was never stored. */
    public static DynamicObject loadReference(String entity, Object pk) {
        Long id = toPk(pk);
        if (id == null || id == 0L || DELETED.contains(tableName(entity) + ":" + id) && !exists(entity, id)) {
            return null;
        }
        DynamicObject ref = DEPTH.get() < MAX_DEPTH ? load(entity, id) : null;
        if (ref == null) {
            ref = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            ref.set("id", id);
            ref.getDataEntityState().clearDirty();
        }
        return ref;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRow(DynamicObjectType type, Map<String, Object> row) {
        DEPTH.set(DEPTH.get() + 1);
        try {
            DynamicObject object = new DynamicObject(type);
            for (DynamicProperty property : type.getProperties()) {
                Object value = row.get(property.getName());
                if (property instanceof EntryProp) {
                    DynamicObjectCollection rows = object.getDynamicObjectCollection(property.getName());
                    if (value != null) {
                        for (Map<String, Object> entryRow : (List<Map<String, Object>>) value) {
                            DynamicObject item = fromRow(rows.getDynamicObjectType(), entryRow);
                            item.setParent(object);
                            rows.add(item);
                        }
                    }
                } else if (row.containsKey(property.getName())) {
                    object.set(property.getName(), value);
                }
            }
            object.getDataEntityState().clearDirty();
            object.getDataEntityState().setFromDatabase(true);
            return object;
        } finally {
            DEPTH.set(DEPTH.get() - 1);
        }
    }

    public static synchronized List<DynamicObject> loadAll(String entity) {
        List<DynamicObject> objects = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (Map<String, Object> row : new ArrayList<>(table(entity).values())) {
            objects.add(fromRow(type, row));
        }
        return objects;
    }

    /** The stored objects matching every filter, in the given order ("field desc, field2"). */
    public static List<DynamicObject> query(String entity, Collection<QFilter> filters, String orderBy) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            if (matches(object, filters)) {
                result.add(object);
            }
        }
        sort(result, orderBy);
        return result;
    }

    /**
     * Flat rows of the selected fields ("path" or "path as alias"), named as selected; references
     * give their pk. A field or filter on an entry gives one row per entry row.
     */
    public static List<DynamicObject> queryFlat(String entity, String selectFields, Collection<QFilter> filters, String orderBy) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String spec : selectFields.split(",")) {
            if (spec.trim().isEmpty()) {
                continue;
            }
            String[] words = spec.trim().split("\\s+(?i)as\\s+");
            paths.add(words[0].trim());
            names.add(words.length > 1 ? words[1].trim() : words[0].trim());
        }
        List<String> used = new ArrayList<>(paths);
        if (filters != null) {
            filters.forEach(filter -> used.add(filter == null ? "" : filter.getProperty()));
        }
        String entry = entryOf(type, used);
        List<DynamicObject> contexts = new ArrayList<>();
        for (DynamicObject object : loadAll(entity)) {
            contexts.addAll(entryContexts(object, entry));
        }
        contexts.removeIf(context -> !matches(context, filters));
        String order = orderBy;
        if (order != null) {
            for (int i = 0; i < names.size(); i++) {
                order = order.replaceAll("(^|,)\\s*" + java.util.regex.Pattern.quote(names.get(i)) + "(\\s|,|$)",
                        "$1" + java.util.regex.Matcher.quoteReplacement(paths.get(i)) + "$2");
            }
        }
        sort(contexts, order);
        DynamicObjectType flatType = new DynamicObjectType(entity);
        names.forEach(name -> flatType.addProperty(new DynamicProperty(name, "object")));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject context : contexts) {
            DynamicObject flat = new DynamicObject(flatType);
            for (int i = 0; i < names.size(); i++) {
                Object value = QFilter.values(context, paths.get(i)).get(0);
                flat.set(names.get(i), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            result.add(flat);
        }
        return result;
    }

    /** True when the object satisfies every filter; conditions on an entry's fields hold on one and the same entry row, as the platform's join does. */
    public static boolean matches(DynamicObject object, Collection<QFilter> filters) {
        if (filters == null) {
            return true;
        }
        List<String> properties = new ArrayList<>();
        filters.forEach(filter -> properties.addAll(filter == null ? Collections.emptyList() : filter.getProperties()));
        String entry = entryOf(object.getDynamicObjectType(), properties);
        for (DynamicObject context : entryContexts(object, entry)) {
            if (filters.stream().allMatch(filter -> filter == null || filter.test(context))) {
                return true;
            }
        }
        return false;
    }

    /** The first entry of the type that one of the paths goes through, or null. */
    private static String entryOf(DynamicObjectType type, List<String> paths) {
        for (String path : paths) {
            String head = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
            if (type.getProperty(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    /** The object once per row of the entry, holding only that row (the object itself when the entry is null or empty). */
    private static List<DynamicObject> entryContexts(DynamicObject object, String entry) {
        DynamicObjectCollection rows = entry == null ? null : object.getDynamicObjectCollection(entry);
        if (rows == null || rows.isEmpty()) {
            return Collections.singletonList(object);
        }
        DynamicObjectType type = object.getDynamicObjectType();
        List<DynamicObject> contexts = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject context = new DynamicObject(type);
            for (DynamicProperty property : type.getProperties()) {
                if (!property.getName().equals(entry)) {
                    context.set(property.getName(), object.get(property.getName()));
                }
            }
            context.getDynamicObjectCollection(entry).add(row);
            contexts.add(context);
        }
        return contexts;
    }

    public static List<QFilter> filters(QFilter... filters) {
        return filters == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filters));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List<DynamicObject> objects, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> one = Comparator.comparing(
                    object -> (Comparable) QFilter.comparable(QFilter.values(object, path).get(0)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        objects.sort(comparator);
    }

    /** The object's values as the store keeps them (references by pk, entries as row lists). */
    public static Map<String, Object> toValues(DynamicObject object) {
        return toRow(object);
    }

    /** An object of the type holding values as the store keeps them. */
    public static DynamicObject fromValues(DynamicObjectType type, Map<String, Object> values) {
        return fromRow(type, values);
    }
}
