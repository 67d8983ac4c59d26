// Stand-in for the host platform: a combo field with its item values.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ComboProp extends FieldProp {
    private final List<String> itemValues = new ArrayList<>();
    private String defaultValue;
    private final Map<String, String> itemCaptions = new LinkedHashMap<>();

    public ComboProp(String name, List<String> items, String defaultValue) {
        super(name, "combo");
        if (items != null) {
            itemValues.addAll(items);
        }
        this.defaultValue = defaultValue;
    }

    public List<String> getItemValues() {
        return itemValues;
    }

    public void setItemCaptions(Map<String, String> captions) {
        itemCaptions.putAll(captions);
    }

    /** The caption of the item with this value (the value itself when the metadata names no caption). */
    public String getItemByName(String value) {
        return itemCaptions.getOrDefault(value, value);
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue == null ? "" : defaultValue;
    }
}
