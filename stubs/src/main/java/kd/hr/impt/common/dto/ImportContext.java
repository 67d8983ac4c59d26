// Stand-in for the host platform: the settings of one import run (its import type: new, update or updateandnew).
package kd.hr.impt.common.dto;

public class ImportContext {
    private final String importtype;

    public ImportContext(String importtype) {
        this.importtype = importtype;
    }

    public String getImporttype() {
        return importtype;
    }
}
