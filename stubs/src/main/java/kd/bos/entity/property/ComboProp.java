// Stand-in for the host platform: a combo field with its item values.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ComboProp extends FieldProp {
    private final List<String> itemValues = new ArrayList<>();
    private String defaultValue;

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

    @Override
    public Object getDefaultValue() {
        return defaultValue == null ? "" : defaultValue;
    }
}
