// Stand-in for the host platform: raised for each cell a list formats; the source is the column.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.column.AbstractColumnDesc;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }

    /**
     * How a list shows a row: per column, the event (holding the row's value of a property its type has) is
     * raised on the listeners; gives the values they leave, by column key.
     */
    public static Map<String, Object> packageRow(DynamicObject row, List<String> columnKeys, Consumer<PackageDataEvent> listeners) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : columnKeys) {
            PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key), row,
                    row.getDataEntityType().getProperty(key) != null ? row.get(key) : null);
            listeners.accept(cell);
            values.put(key, cell.getFormatValue());
        }
        return values;
    }
}
