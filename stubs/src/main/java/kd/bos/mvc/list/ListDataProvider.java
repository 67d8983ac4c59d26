// Stand-in for the host platform: reads one page of a list's rows: the selected fields of the rows matching its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private String selectFields = "id";
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    /** What the list asks for: set by the list before it reads a page. */
    public void setQuery(String entityName, String selectFields, List<QFilter> filters, String orderBy) {
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = DataStore.queryFlat(entityName, selectFields, filters, orderBy);
        DynamicObjectCollection page = new DynamicObjectCollection(
                rows.isEmpty() ? null : rows.get(0).getDynamicObjectType(), null);
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            page.add(rows.get(i));
        }
        return page;
    }
}
