// Stand-in for the host platform: the header of one entity's sheet in an import template: column keys and their properties.
package kd.hr.hies.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExportHeaderWriterFormat {
    private final String entityName;
    private final List<String> fields = new ArrayList<>();
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public ExportHeaderWriterFormat(String entityName) {
        this.entityName = entityName;
    }

    public String getEnityName() {
        return entityName;
    }

    public List<String> getFields() {
        return fields;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
