// Stand-in for the host platform: values by property name; a dotted name follows references.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.getProperties()) {
            Object value = property.getDefaultValue();
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
            values.put(property.getName(), value);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Takes the current values as the unchanged state. */
    public void refreshDataEntityState() {
        state.clearDirty();
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String path) {
        // A name that is neither a property of the type nor a stored value, and has no dot or
        // matching "_id" reference, gives null in this stub; the platform's DynamicObject throws
        // for a property its type does not define.
        if (values.containsKey(path) || type.getProperty(path) != null) {
            return values.get(path);
        }
        if (path.endsWith("_id")) {
            String refName = path.substring(0, path.length() - 3);
            if (type.getProperty(refName) != null) {
                Object ref = values.get(refName);
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : 0L;
            }
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(path.substring(0, dot));
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(path.substring(dot + 1));
        }
        return null;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        // A name the type does not define is stored as given here, with no conversion; the
        // platform's DynamicObject throws when asked to set such a property.
        Object converted = property == null ? value : property.convert(value);
        if (converted instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) converted).setParent(this);
        }
        values.put(name, converted);
        state.setDirty(name, true);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public int getInt(String path) {
        Object value = get(path);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    /** A text in the current language: a multi-language value, or a plain text as it is. */
    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        values.forEach((key, value) -> {
            if (text.charAt(text.length() - 1) != '{') {
                text.append(", ");
            }
            text.append(key).append('=');
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                text.append(ref.containsProperty("name") ? ref.get("name") : ref.getPkValue());
            } else {
                text.append(value);
            }
        });
        return text.append('}').toString();
    }
}
