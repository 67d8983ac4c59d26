// Stand-in for the host platform: a property of a DynamicObjectType, converting the values set on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected final String fieldType;
    protected DynamicObjectType parent;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType == null ? "text" : fieldType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrdinal() {
        return parent == null ? -1 : parent.getProperties().indexOf(this);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    /** Converts a value to the property's type, as the host does on set. */
    public Object convert(Object value) {
        if (value == null) {
            return "text".equals(fieldType) ? null : getDefaultValue();
        }
        switch (fieldType) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "date":
                return value instanceof Date ? value : new Date(((Number) value).longValue());
            case "multilang":
                return value instanceof kd.bos.dataentity.entity.OrmLocaleValue ? value
                        : new kd.bos.dataentity.entity.OrmLocaleValue(value.toString());
            case "text":
            case "combo":
                return value instanceof String ? value : value.toString();
            default:
                return value;
        }
    }
}
