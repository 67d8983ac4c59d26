// Stand-in for the host platform: values for new entry rows, field by field; the n-th value of each field goes to the n-th row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final Map<String, List<Object>> values = new LinkedHashMap<>();

    public TableValueSetter(String... fields) {
        for (String field : fields) {
            values.put(field, new ArrayList<>());
        }
    }

    public TableValueSetter addField(String field, Object... fieldValues) {
        values.computeIfAbsent(field, key -> new ArrayList<>()).addAll(Arrays.asList(fieldValues));
        return this;
    }

    public Map<String, List<Object>> getValues() {
        return values;
    }

    public int getCount() {
        return values.values().stream().mapToInt(List::size).max().orElse(0);
    }
}
