// Stand-in for the host platform: the value of a multi-language field: text by language id.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {
    public static final String CURRENT = "zh_CN";

    public OrmLocaleValue(String text) {
        put(CURRENT, text);
    }

    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
