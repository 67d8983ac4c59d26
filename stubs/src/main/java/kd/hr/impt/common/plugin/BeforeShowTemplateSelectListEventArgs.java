// Stand-in for the host platform: raised before the import templates are offered; the filters limit the list.
package kd.hr.impt.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportContext;

public class BeforeShowTemplateSelectListEventArgs extends ImportEventArgs {
    private List<QFilter> qFilterList = new ArrayList<>();

    public BeforeShowTemplateSelectListEventArgs(String extParams, ImportContext context) {
        super(extParams, context);
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    public void setqFilterList(List<QFilter> qFilterList) {
        this.qFilterList = qFilterList;
    }
}
