// Stand-in for the host platform: a query condition, evaluated on the stored rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * These conditions are checked in memory by testing them against loaded objects, whereas the
 * platform turns a QFilter into SQL that its database runs.
 */
public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    /** The properties this condition and its and/or parts test. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        nests.forEach(nest -> properties.addAll(((QFilter) nest[1]).getProperties()));
        return properties;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("c", cp);
        Object v = value;
        if (v instanceof Object[]) {
            v = Arrays.asList((Object[]) v);
        }
        json.put("v", v);
        JSONArray nested = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject one = new JSONObject(true);
            one.put("op", nest[0]);
            one.put("f", ((QFilter) nest[1]).toJson());
            nested.add(one);
        }
        json.put("n", nested);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        Object v = json.get("v");
        if (v instanceof JSONArray) {
            v = new ArrayList<>((JSONArray) v);
        }
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), v);
        JSONArray nested = json.getJSONArray("n");
        if (nested != null) {
            for (int i = 0; i < nested.size(); i++) {
                JSONObject one = nested.getJSONObject(i);
                filter.nests.add(new Object[] {one.getString("op"), fromJson(one.getJSONObject("f"))});
            }
        }
        return filter;
    }

    /** True when the row satisfies this condition and its and/or parts (evaluated left to right). */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(DynamicObject row) {
        if ("1".equals(property) && value != null && "1".equals(value.toString())) {
            return "=".equals(cp) || "==".equals(cp);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp) || "not like".equals(cp);
        for (Object one : values(row, property)) {
            if (compare(comparable(one))) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean compare(Object left) {
        switch (cp) {
            case "is null":
                return left == null || "".equals(left) || Objects.equals(left, BigDecimal.ZERO);
            case "is not null":
                return !(left == null || "".equals(left));
            case "in":
            case "not in":
                for (Object one : asList(value)) {
                    if (same(left, comparable(one))) {
                        return true;
                    }
                }
                return false;
            case "like":
            case "not like":
                return left != null && Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q")
                        .replace("_", "\\E.\\Q"), Pattern.DOTALL).matcher(left.toString()).matches();
            case "=":
            case "==":
            case "!=":
            case "<>":
                return same(left, comparable(value));
            default:
                Object right = comparable(value);
                if (left == null || right == null) {
                    return false;
                }
                int order = order(left, right);
                switch (cp) {
                    case "<": return order < 0;
                    case "<=": return order <= 0;
                    case ">": return order > 0;
                    case ">=": return order >= 0;
                    default: throw new IllegalArgumentException("unknown compare " + cp);
                }
        }
    }

    private static List<Object> asList(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                items.add(java.lang.reflect.Array.get(v, i));
            }
            return items;
        }
        return Collections.singletonList(v);
    }

    private static boolean same(Object left, Object right) {
        if (left == null || right == null) {
            return left == right;
        }
        return order(left, right) == 0;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object left, Object right) {
        if (left instanceof BigDecimal && right instanceof String) {
            right = toNumber((String) right);
        } else if (right instanceof BigDecimal && left instanceof String) {
            left = toNumber((String) left);
        }
        if (left.getClass() != right.getClass()) {
            return left.toString().compareTo(right.toString());
        }
        return ((Comparable) left).compareTo(right);
    }

    private static Object toNumber(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return text;
        }
    }

    /** A value as it is compared: numbers as BigDecimal, booleans as "1"/"0", references by pk. */
    public static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        if (v instanceof Date) {
            return ((Date) v).getTime() == 0 ? v : new BigDecimal(((Date) v).getTime());
        }
        return v;
    }

    /** Every value a dotted path reaches from the row, fanning out over entries and multi-select rows. */
    public static List<Object> values(Object current, String path) {
        List<Object> result = new ArrayList<>();
        collect(current, path, result);
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    private static void collect(Object current, String path, List<Object> result) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row.containsProperty(first(path)) || !row.containsProperty("fbasedataid") ? row : row.get("fbasedataid"),
                        path, result);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            result.add(null);
            return;
        }
        DynamicObject object = (DynamicObject) current;
        if (object.containsProperty(path)) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    result.add(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row);
                }
            } else {
                result.add(value);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            result.add(object.get(path));
            return;
        }
        Object head = object.get(path.substring(0, dot));
        if (head == null) {
            // an empty reference is stored as id 0
            result.add("id".equals(path.substring(dot + 1)) ? 0L : null);
            return;
        }
        collect(head, path.substring(dot + 1), result);
    }

    private static String first(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    @Override
    public String toString() {
        return toSerializedString();
    }
}
