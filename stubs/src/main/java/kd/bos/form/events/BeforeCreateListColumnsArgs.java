// Stand-in for the host platform: the columns of a list before they are created, for plug-ins to change.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnGroup;

public class BeforeCreateListColumnsArgs extends EventObject {
    private final List<IListColumn> listColumns;
    private final List<ListColumnGroup> listGroupColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns, List<ListColumnGroup> listGroupColumns) {
        super(source);
        this.listColumns = listColumns;
        this.listGroupColumns = listGroupColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String listFieldKey) {
        return listColumns.stream().filter(column -> listFieldKey.equals(column.getListFieldKey())).findFirst().orElse(null);
    }

    public List<DynamicTextListColumn> getDynamicTextListColumns() {
        return listColumns.stream().filter(column -> column instanceof DynamicTextListColumn)
                .map(column -> (DynamicTextListColumn) column).collect(Collectors.toList());
    }

    public List<ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }
}
