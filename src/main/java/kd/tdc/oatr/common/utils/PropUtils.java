/*
 * Builds dotted property paths by appending .id, .name or .number. A null prop yields text
 * starting with null, for example "null.id".
 */
package kd.tdc.oatr.common.utils;

/**
 * 属性路径拼接
 */
public final class PropUtils {
    private PropUtils() {
    }

    public static String getIdDot(String prop) {
        return prop + ".id";
    }

    public static String getNameDot(String prop) {
        return prop + ".name";
    }

    public static String getNumberDot(String prop) {
        return prop + ".number";
    }
}
