// Stand-in for the host platform: turns a filter condition on an entity into a QFilter (rows whose field the entity lacks are skipped).
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final DynamicObjectType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(DynamicObjectType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String field = row.getFieldName();
            String head = field == null ? null : field.split("\\.")[0];
            if (head == null || entityType.getProperty(head) == null || row.getCompareType() == null) {
                continue;
            }
            Object value = row.getValue() == null || row.getValue().isEmpty() ? null
                    : row.getValue().size() == 1 && !row.getCompareType().contains("in") ? row.getValue().get(0) : row.getValue();
            QFilter one = new QFilter(field, row.getCompareType(), value);
            if (qFilter == null) {
                qFilter = one;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(one);
            } else {
                qFilter.and(one);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
