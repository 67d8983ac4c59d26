// Stand-in for the host platform: raised before the rows' values of a reference field are looked up.
package kd.hr.impt.common.plugin;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeQueryRefBdEventArgs extends ImportEventArgs {
    private final String fieldId;
    private final QFilter[] filters;

    public BeforeQueryRefBdEventArgs(String extParams, ImportContext context, String fieldId, QFilter[] filters) {
        super(extParams, context);
        this.fieldId = fieldId;
        this.filters = filters;
    }

    public String getFieldId() {
        return fieldId;
    }

    public QFilter[] getFilters() {
        return filters;
    }
}
