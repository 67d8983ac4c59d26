// Stand-in for the host platform: what every import event carries: the start form's ext params and the run's settings.
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImportContext;

public class ImportEventArgs {
    private final String extParams;
    private final ImportContext context;

    public ImportEventArgs(String extParams, ImportContext context) {
        this.extParams = extParams;
        this.context = context;
    }

    public String getExtParams() {
        return extParams;
    }

    public ImportContext getContext() {
        return context;
    }
}
