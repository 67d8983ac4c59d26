// Stand-in for the host platform: reads ids of objects.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {
    private HRDyObjectPropUtil() {
    }

    public static long getId(DynamicObject object) {
        return object == null ? 0L : object.getLong("id");
    }

    /** The object's name, or null. */
    public static String getName(DynamicObject object) {
        return object == null || !object.containsProperty("name") ? null : object.getString("name");
    }

    /** The property's value as text, or null for no object. */
    public static String getString(DynamicObject object, String property) {
        return object == null ? null : object.getString(property);
    }
}
