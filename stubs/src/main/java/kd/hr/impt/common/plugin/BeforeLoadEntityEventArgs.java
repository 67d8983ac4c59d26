// Stand-in for the host platform: raised before the stored rows matching the imported ones are loaded.
package kd.hr.impt.common.plugin;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeLoadEntityEventArgs extends ImportEventArgs {
    private final List<QFilter> qFilters;

    public BeforeLoadEntityEventArgs(String extParams, ImportContext context, List<QFilter> qFilters) {
        super(extParams, context);
        this.qFilters = qFilters;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }
}
